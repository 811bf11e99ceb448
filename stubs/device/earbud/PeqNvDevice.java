package earbud;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

/**
 * Part of the stand-in earbud: the EQ (PEQ) side of one bud. The EQ items are NV items of the
 * bud's store, read and written with the NV commands like any other key: the record list 0xF278
 * ([count LE16], then each record [length LE16, in 4-byte words after this field][2 bytes]
 * [NV key LE16]), the running index 0xF279 (one byte, 1-based), the backup record list 0xF27A,
 * the audio path 0xF27B, and for custom slot n (0..3) the coefficients 0xF27C + n, the UI blob
 * 0xF280 + n and the UI-ext blob 0xF284 + n. This class seeds them and answers the other EQ
 * commands, each with 0x5B [status]: 0x0F00 real-time coefficients (kept as realtimeCoef),
 * 0x0F01 select group [index] (kept as the running index; status 1 beyond the record list),
 * 0x0F02 sync, 0x0F03 reload saved EQ, 0x0F04 finish.
 */
public class PeqNvDevice {
    static final int NV_RECORDS = 0xF278;
    static final int NV_RUNNING = 0xF279;
    static final int NV_BACKUP = 0xF27A;
    static final int NV_UI = 0xF280;
    static final int NV_UI_EXT = 0xF284;
    /**
     * The records' coefficient keys: three presets, then the four custom slots.
     */
    static final int[] RECORD_KEYS = {0xF270, 0xF271, 0xF272, 0xF27C, 0xF27D, 0xF27E, 0xF27F};

    private final Map<Integer, byte[]> nv;
    /**
     * The coefficients last pushed in real time (0x0F00), as sent.
     */
    public volatile byte[] realtimeCoef = new byte[0];

    public PeqNvDevice(Map<Integer, byte[]> nv) {
        this.nv = nv;
    }

    /**
     * The answer to a non-NV EQ command, or null if the id is not one.
     */
    byte[] answer(int id, byte[] payload) {
        switch (id) {
            case 0x0F00:
                realtimeCoef = payload;
                return StandInEarbud.frame(0x5B, id, 0, new byte[0]);
            case 0x0F01: {
                byte[] records = nv.getOrDefault(NV_RECORDS, new byte[2]);
                if (payload.length < 1 || (payload[0] & 0xFF) > Bud.le16(records, 0)) {
                    return StandInEarbud.frame(0x5B, id, 1, new byte[0]);
                }
                nv.put(NV_RUNNING, new byte[]{payload[0]});
                return StandInEarbud.frame(0x5B, id, 0, new byte[0]);
            }
            case 0x0F02:
            case 0x0F03:
            case 0x0F04:
                return StandInEarbud.frame(0x5B, id, 0, new byte[0]);
            default:
                return null;
        }
    }

    /**
     * The default EQ items: the record list (and the same as backup), record 1 running, and for
     * custom slot n a curve with one band at 1000 * (n + 1) Hz, Q 1, gain n + 1 dB, and its UI-ext
     * blob [category 101 + n][index 4 + n][rates 44.1 and 48 kHz as mask 0x18 LE32][1 band LE16]
     * [gain 0.0 f32].
     */
    static void seed(Map<Integer, byte[]> nv) {
        ByteBuffer records = ByteBuffer.allocate(2 + 6 * RECORD_KEYS.length).order(ByteOrder.LITTLE_ENDIAN);
        records.putShort((short) RECORD_KEYS.length);
        for (int key : RECORD_KEYS) {
            records.putShort((short) 1).putShort((short) 0).putShort((short) key);
        }
        nv.put(NV_RECORDS, records.array());
        nv.put(NV_BACKUP, records.array().clone());
        nv.put(NV_RUNNING, new byte[]{1});
        for (int n = 0; n < 4; n++) {
            ByteBuffer ui = ByteBuffer.allocate(10 * 13 + 4).order(ByteOrder.LITTLE_ENDIAN);
            ui.putFloat(1000f * (n + 1)).putFloat(1000f * (n + 1)).putFloat(n + 1).put((byte) 1);
            nv.put(NV_UI + n, ui.array());
            nv.put(NV_UI_EXT + n, ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                    .put((byte) (101 + n)).put((byte) (4 + n)).putInt(0x18).putShort((short) 1).putFloat(0f).array());
        }
    }
}
