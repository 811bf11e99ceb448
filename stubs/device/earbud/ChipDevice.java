package earbud;

import app.bytes.Sha256Digest;

import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the stand-in earbud: one bud's chip as the private protocol reads it. It holds the
 * chip's registers (read with 0x0201), its OTP (0x04A2), its flash (pages read with 0x0403) with
 * the SHA-256 engine over it (0x0431), and puts the ANC NV keys' default values into the bud's NV
 * store (read with 0x0A00).
 */
public class ChipDevice {
    static final int REG_COUNTER_A = 0xB0010104;
    static final int REG_COUNTER_B = 0xB001010C;
    static final int NV_ANC_SETTING = 0xE1E6;
    static final int NV_ANC_COEF_1 = 0xE1C0;
    static final int NV_ANC_COEF_2 = 0xE1C2;

    private final Random random = new Random();
    /**
     * Register -> value. The counters A and B run: each read finds them higher.
     */
    public final Map<Integer, Integer> registers = new ConcurrentHashMap<>();
    public final byte[] otp = bytes(512);
    /**
     * The bud's flash (its FotaDevice's), read in 256-byte pages.
     */
    public final byte[] flash;
    /**
     * What the SHA-256 engine hashes: the flash itself. A chip whose digest does not match what
     * it serves on reads has another image here.
     */
    public volatile byte[] hashedFlash;
    /**
     * The next page reads answered with status 0x01 (busy), one each.
     */
    public volatile int busyReads;

    ChipDevice(Map<Integer, byte[]> nv, byte[] flash) {
        this.flash = flash;
        hashedFlash = flash;
        registers.put(REG_COUNTER_A, 0x1000);
        registers.put(REG_COUNTER_B, 0x2000);
        registers.put(0xB0010108, random.nextInt());
        registers.put(0xB0010110, random.nextInt());
        nv.put(NV_ANC_SETTING, bytes(12));
        nv.put(NV_ANC_COEF_1, bytes(564));
        nv.put(NV_ANC_COEF_2, bytes(564));
    }

    /**
     * The frame this chip sends back for one request.
     */
    byte[] answer(int id, byte[] p) {
        switch (id) {
            case 0x0201: {
                // [count][register LE 4][width] -> [status][register LE 4][width][value LE 4]
                int reg = Bud.le32(p, 1);
                int value = reg == REG_COUNTER_A || reg == REG_COUNTER_B
                        ? registers.merge(reg, 1 + random.nextInt(64), Integer::sum) : registers.getOrDefault(reg, 0);
                byte[] data = Arrays.copyOfRange(p, 1, 10);
                Bud.putInt(data, 5, value);
                return StandInEarbud.frame(0x5B, id, 0, data);
            }
            case 0x0403: {
                // [storage][page count][address LE 4] -> [status][storage][page size LE][address LE 4][page]
                int addr = Bud.le32(p, 2);
                if (busyReads > 0 || addr < 0 || addr + 256 > flash.length) {
                    busyReads = Math.max(0, busyReads - 1);
                    return StandInEarbud.frame(0x5B, id, 1, new byte[0]);
                }
                byte[] head = {p[0], 0, 1, p[2], p[3], p[4], p[5]};
                return StandInEarbud.frame(0x5B, id, 0, Bud.concat(head, Arrays.copyOfRange(flash, addr, addr + 256)));
            }
            case 0x04A2: {
                // [storage][address LE 4][length] -> [status][storage][address LE 4][length][data]
                int addr = Bud.le32(p, 1);
                int len = Math.min(p[5] & 0xFF, Math.max(0, otp.length - addr));
                byte[] head = Arrays.copyOf(p, 6);
                head[5] = (byte) len;
                return StandInEarbud.frame(0x5B, id, 0, Bud.concat(head, Arrays.copyOfRange(otp, addr, addr + len)));
            }
            case 0x0431: {
                // [mode ...][address LE 4][length LE 4] -> 0x5D [status][request][digest]
                int addr = Bud.le32(p, p.length - 8);
                int len = Bud.le32(p, p.length - 4);
                byte[] image = hashedFlash;
                if (addr < 0 || len < 0 || addr + len > image.length) {
                    return StandInEarbud.frame(0x5D, id, 1, p);
                }
                return StandInEarbud.frame(0x5D, id, 0, Bud.concat(p, Sha256Digest.sha256(Arrays.copyOfRange(image, addr, addr + len))));
            }
            default:
                return null;
        }
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

}
