package com.lorvevel.libNativeAnc;

import com.lorvevel.sdk.api.utils.ChipType;

import java.util.Arrays;

/**
 * Stands in for the native chip-check library (JNI, libNativeAnc), which cannot be had. It does
 * the check on the data it is given: the earbud's SHA-256 digests of two flash ranges must equal
 * the SHA-256 the app computed over the same ranges of the flash pages it read, and every part
 * the check reads (flash, registers, ANC setting, filter coefficients) must have arrived.
 */
public class NativeAnc {
    private static final NativeAnc INSTANCE = new NativeAnc();

    private NativeAnc() {
    }

    public static NativeAnc a() {
        return INSTANCE;
    }

    /**
     * The check's verdict as text: the chip family when both digests match, else why it failed.
     */
    public String checkLorvevelChip(NativeAnc anc, int chip, byte[] flashA, byte[] flashB, byte[] register,
                                    int shaAddr, int shaLen, byte[] digestA, byte[] hashA, byte[] digestB,
                                    byte[] hashB, byte[] ancSetting, byte[] coefA, byte[] coefB) {
        for (byte[] part : new byte[][]{flashA, flashB, register, digestA, hashA, digestB, hashB, ancSetting, coefA, coefB}) {
            if (part == null) {
                return "芯片校验失败：读取的数据不全";
            }
        }
        if (!Arrays.equals(digestA, hashA) || !Arrays.equals(digestB, hashB)) {
            return "芯片校验失败：闪存摘要不符";
        }
        String name = ChipType.UNKNOWN.name();
        for (ChipType type : ChipType.values()) {
            if (type.getValue() == chip) {
                name = type.name();
            }
        }
        return "芯片校验通过：" + name;
    }

    /**
     * The code the digest covers: len bytes at addr of the flash pages read (addr counted from the
     * first page), or an empty array if the pages do not hold that range.
     */
    public byte[] getLorvevelCodeData(NativeAnc anc, int chip, byte[] flash, int addr, int len, byte[] digest) {
        if (flash == null || addr < 0 || len < 0 || addr + len > flash.length) {
            return new byte[0];
        }
        return Arrays.copyOfRange(flash, addr, addr + len);
    }
}
