package earbud;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import app.bytes.Sha256Digest;

import java.util.Arrays;

/**
 * Part of the stand-in earbud: one bud's flash and firmware update. The flash holds a FOTA
 * partition, where a new image is staged, and a file-system partition; a bud with 2M flash
 * (sharedFileSystem) stages the image in the file-system partition itself, so the file system has
 * to be restored after each update. The FOTA state word is 0xFFFF (none), 0x0211 / 0x0311 (image
 * ready, single / dual), 0x0222 / 0x0322 (file system ready), 0x0101 (committed and rebooted).
 * An image is [version text, NUL-padded to 32 bytes][total length LE4][body][SHA-256 of all that
 * comes before]; commit applies it (the bud's firmware version becomes its version) and reboots.
 */
public class FotaDevice {
    public static final int FOTA_ADDRESS = 0x10000;
    public static final int FILE_SYSTEM_ADDRESS = 0x18000;
    public static final int PARTITION_SIZE = 0x8000;

    private final Bud bud;
    public final byte[] flash = new byte[0x20000];
    public volatile int state = 0xFFFF;
    public volatile boolean sharedFileSystem = false;
    /**
     * Erase and program are refused while the partitions are locked (0x0430).
     */
    public volatile boolean unlocked = false;
    /**
     * Set while the bud is prepared for a foreground update (0x1C0B).
     */
    public volatile boolean activeUpdate = false;
    public volatile int stopReason = -1;
    private volatile boolean rebootAsked = false;

    FotaDevice(Bud bud) {
        this.bud = bud;
        Arrays.fill(flash, (byte) 0xFF);
    }

    public int fotaAddress() {
        return sharedFileSystem ? FILE_SYSTEM_ADDRESS : FOTA_ADDRESS;
    }

    /**
     * The answer to one FOTA command, or null if it is not one.
     */
    byte[] answer(int id, byte[] p) {
        switch (id) {
            case 0x0CD6:
                return StandInEarbud.frame(0x5D, id, 0, new byte[]{p[0], (byte) bud.batteryLevel});
            case 0x1C00: {
                // [count]([recipient][type 0 FOTA / 1 file system]) -> [count]([recipient][role][type][address][size])
                byte[] out = new byte[1 + 11 * p[0]];
                out[0] = p[0];
                for (int i = 0; i < p[0]; i++) {
                    int address = p[2 + 2 * i] == 1 ? FILE_SYSTEM_ADDRESS : fotaAddress();
                    out[1 + 11 * i] = p[1 + 2 * i];
                    out[3 + 11 * i] = p[2 + 2 * i];
                    Bud.putInt(out, 4 + 11 * i, address);
                    Bud.putInt(out, 8 + 11 * i, PARTITION_SIZE);
                }
                return StandInEarbud.frame(0x5D, id, 0, out);
            }
            case 0x1C08:
                return StandInEarbud.frame(0x5D, id, 0, new byte[0]);
            case 0x1C0A:
                state = 0xFFFF;
                return StandInEarbud.frame(0x5D, id, 0, new byte[0]);
            case 0x1C0B:
                activeUpdate = p[0] == 1;
                return StandInEarbud.frame(0x5D, id, 0, new byte[0]);
            case 0x0430:
                // [count]([id][role][1 lock / 0 unlock])
                unlocked = p[3] == 0;
                return StandInEarbud.frame(0x5D, id, 0, new byte[0]);
            case 0x0404: {
                // [count]([id][role][address][length]), the request echoed back
                if (unlocked) {
                    int at = Bud.le32(p, 3);
                    Arrays.fill(flash, at, at + Bud.le32(p, 7), (byte) 0xFF);
                }
                return StandInEarbud.frame(0x5D, id, unlocked ? 0 : 2, p);
            }
            case 0x0402:
                return program(p);
            case 0x1C01:
                return StandInEarbud.frame(0x5D, id, imageVersion() != null ? 0 : 3, new byte[0]);
            case 0x1C06:
                state = Bud.le16(p, 2);
                return StandInEarbud.frame(0x5D, id, 0, new byte[0]);
            case 0x1C04: {
                byte[] out = new byte[1 + 3 * p[0]];
                out[0] = p[0];
                for (int i = 0; i < p[0]; i++) {
                    out[1 + 3 * i] = p[1 + i];
                    out[2 + 3 * i] = (byte) state;
                    out[3 + 3 * i] = (byte) (state >> 8);
                }
                return StandInEarbud.frame(0x5D, id, 0, out);
            }
            case 0x1C09: {
                byte[] text = bud.firmwareVersion.getBytes(StandardCharsets.US_ASCII);
                return StandInEarbud.frame(0x5D, id, 0, Bud.concat(new byte[]{1, p[1], (byte) text.length}, text));
            }
            case 0x1C02: {
                String version = imageVersion();
                if ((state != 0x0211 && state != 0x0311) || version == null) {
                    return StandInEarbud.frame(0x5B, id, 1, new byte[0]);
                }
                bud.firmwareVersion = version;
                state = 0x0101;
                rebootAsked = true;
                return StandInEarbud.frame(0x5B, id, 0, new byte[0]);
            }
            case 0x1C05:
                rebootAsked = true;
                return StandInEarbud.frame(0x5B, id, 0, new byte[0]);
            case 0x1C03:
                // [7][count]([id][reason]): the update is dropped
                stopReason = p[3];
                state = 0xFFFF;
                unlocked = false;
                return StandInEarbud.frame(0x5D, id, 0, new byte[0]);
            case 0x1D02: {
                // file-system read [0x00 0xFF][offset][length]
                int at = FILE_SYSTEM_ADDRESS + Bud.le32(p, 2);
                return StandInEarbud.frame(0x5B, id, 0, Arrays.copyOfRange(flash, at, at + Bud.le32(p, 6)));
            }
            default:
                return null;
        }
    }

    /**
     * [type][count]([CRC-8][address][256 bytes]) -> [status][type][count]([address]); pages whose
     * CRC does not match, or any page while locked, are refused and nothing is written. As in
     * flash, programming only clears bits: a page must be erased before it is written.
     */
    private byte[] program(byte[] p) {
        int count = p[1] & 0xFF;
        byte[] out = new byte[2 + 4 * count];
        out[0] = p[0];
        out[1] = p[1];
        int status = unlocked ? 0 : 2;
        for (int i = 0; i < count; i++) {
            int at = 2 + 261 * i;
            System.arraycopy(p, at + 1, out, 2 + 4 * i, 4);
            if (crc8(Arrays.copyOfRange(p, at + 5, at + 261)) != (p[at] & 0xFF)) {
                status = 4;
            }
        }
        for (int i = 0; status == 0 && i < count; i++) {
            int at = 2 + 261 * i;
            for (int j = 0, to = Bud.le32(p, at + 1); j < 256; j++) {
                flash[to + j] &= p[at + 5 + j];
            }
        }
        return StandInEarbud.frame(0x5D, 0x0402, status, out);
    }

    /**
     * The version of a whole image staged in the FOTA partition, or null if there is none.
     */
    String imageVersion() {
        int at = fotaAddress();
        int length = Bud.le32(flash, at + 32);
        if (length < 68 || length > PARTITION_SIZE) {
            return null;
        }
        byte[] digest = Sha256Digest.sha256(Arrays.copyOfRange(flash, at, at + length - 32));
        if (!Arrays.equals(digest, Arrays.copyOfRange(flash, at + length - 32, at + length))) {
            return null;
        }
        String text = new String(flash, at, 32, StandardCharsets.US_ASCII);
        return text.substring(0, text.indexOf('\0') < 0 ? 32 : text.indexOf('\0'));
    }

    /**
     * After a commit or reset the earbud reboots: its link drops, and it comes back a little later,
     * announcing its audio link again until the phone has reconnected.
     */
    void rebootIfAsked(StandInEarbud earbud) {
        if (!rebootAsked) {
            return;
        }
        rebootAsked = false;
        unlocked = false;
        activeUpdate = false;
        Handler main = new Handler(Looper.getMainLooper());
        main.postDelayed(earbud::goOutOfRange, 100);
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!earbud.isSppLinkOpen()) {
                    earbud.comeBackInRange(RuntimeEnvironment.getApplication());
                    main.postDelayed(this, 500);
                }
            }
        }, 400);
    }

    static int crc8(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return crc;
    }

}
