/*
 * Answers one bud's share of the simulated earbud's commands from its own fields and an NV map.
 * Chip and FOTA command ids go to ChipDevice and FotaDevice, and ids it does not serve go to
 * PeqNvDevice. Every value that is written is what later reads return.
 */
package earbud;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the stand-in earbud: one bud of the pair (agent or partner), its own state, and its
 * answers to the commands each bud serves itself. What is written is what is read back.
 */
public class Bud {
    static final int NV_DEFAULT_NAME = 0xF202;
    static final int NV_USER_NAME = 0xF203;
    static final int NV_AUTO_PAUSE = 0xF2F0;
    static final int NV_KEY_MAP = 0xF2E7;
    static final int MODULE_ANC = 5;
    static final int MODULE_GAME_MODE = 6;
    static final int MODULE_PASS_THRU_GAIN = 7;
    static final int MODULE_TOUCH = 8;
    static final int MODULE_SHARE_MODE = 12;
    static final int MODULE_AUTO_POWER_OFF = 13;

    /**
     * The NV key store: key -> value.
     */
    public final Map<Integer, byte[]> nv = new ConcurrentHashMap<>();
    public final PeqNvDevice peq = new PeqNvDevice(nv);
    public volatile int batteryLevel = 100;
    /**
     * The key map in use, as last reloaded from NV.
     */
    public volatile byte[] ramKeyMap = new byte[0];
    public volatile String firmwareVersion = "1.0.0";
    public volatile byte ancFilter = 0;
    public volatile short ancGain = 100;
    public volatile short passThruGain = 50;
    public volatile byte gameMode = 0;
    public volatile byte sealing = 1;
    public volatile byte findMe = 0;
    public volatile byte touch = 1;
    public volatile byte shareMode = 0;
    public volatile byte autoPowerOff = 1;
    public volatile short autoPowerOffSeconds = 600;
    public volatile int lastKeyEvent = -1;
    /**
     * Link figures reported by 0x0CCF: sample rate, latency, codec (0 SBC, 2 AAC), bit pools,
     * bit rate.
     */
    public volatile byte a2dpRate = 2;
    public volatile int a2dpLatency = 150;
    public volatile byte a2dpCodec = 2;
    public volatile byte minBitPool = 2;
    public volatile byte maxBitPool = 53;
    public volatile int a2dpBitRate = 256000;
    /**
     * Antenna report of 0x1700, bytes 6 to 30: version, mode, sub-mode, four 32-bit counters,
     * channel mode, channel count, normal and gaming latency, two spare bytes.
     */
    public final byte[] antenna = new byte[25];
    public final FotaDevice fota = new FotaDevice(this);
    public final ChipDevice chip = new ChipDevice(nv, fota.flash);

    Bud(String name, int antennaCounterBase) {
        nv.put(NV_DEFAULT_NAME, name.getBytes(StandardCharsets.UTF_8));
        nv.put(NV_USER_NAME, new byte[0]);
        nv.put(NV_AUTO_PAUSE, new byte[]{1});
        // device info: two 20-byte text fields, vendor id and product id
        byte[] info = new byte[40];
        System.arraycopy("0E8D".getBytes(StandardCharsets.US_ASCII), 0, info, 0, 4);
        System.arraycopy("1568".getBytes(StandardCharsets.US_ASCII), 0, info, 20, 4);
        nv.put(0xF500, info);
        // the ANC settings block, read before the ANC setting is saved
        nv.put(0xE1E0, new byte[]{0x10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        PeqNvDevice.seed(nv);
        // codec settings: AAC on, AAC type 2 at 256 kbit/s, 3M off, and the latency table (a
        // flag, then min and max of normal, gaming, vendor normal, vendor gaming and speaker mode)
        nv.put(0xF2E1, new byte[]{1});
        nv.put(0xF501, new byte[]{2, 0x00, (byte) 0xE8, 0x03, 0x00});
        nv.put(0xF2E6, new byte[]{0});
        byte[] latency = new byte[21];
        int[] ms = {120, 200, 60, 100, 150, 250, 80, 120, 100, 180};
        for (int i = 0; i < ms.length; i++) {
            latency[1 + 2 * i] = (byte) ms[i];
            latency[2 + 2 * i] = (byte) (ms[i] >> 8);
        }
        nv.put(0xE004, latency);
        antenna[0] = 1;
        for (int i = 0; i < 4; i++) {
            putInt(antenna, 3 + 4 * i, antennaCounterBase + i);
        }
        antenna[19] = 2;
        antenna[20] = 2;
        antenna[21] = (byte) 150;
        antenna[22] = 80;
    }

    /**
     * The frames this bud sends back for one request, or null if it is not a bud command.
     */
    byte[] answer(int id, byte[] payload) {
        switch (id) {
            case 0x0A00: {
                // NV read [key LE][max LE] -> [data length LE][data]
                byte[] value = nv.getOrDefault(le16(payload, 0), new byte[0]);
                value = Arrays.copyOf(value, Math.min(value.length, le16(payload, 2)));
                return StandInEarbud.raw(0x5B, id, concat(new byte[]{(byte) value.length, (byte) (value.length >> 8)}, value));
            }
            case 0x0A01:
                // NV write [key LE][data]
                nv.put(le16(payload, 0), Arrays.copyOfRange(payload, 2, payload.length));
                return StandInEarbud.frame(0x5B, id, 0, new byte[0]);
            case 0x0A03:
                // reclaim room for a key: nothing to keep here
                return StandInEarbud.frame(0x5B, id, 0, new byte[0]);
            case 0x0A09:
                // reload a key into RAM: the key map is served from RAM (0x0A0B)
                if (le16(payload, 0) == NV_KEY_MAP) {
                    ramKeyMap = nv.getOrDefault(NV_KEY_MAP, new byte[0]);
                }
                return StandInEarbud.frame(0x5B, id, 0, new byte[0]);
            case 0x0A0B:
                return StandInEarbud.raw(0x5D, id, ramKeyMap);
            case 0x0901:
                return readModule(le16(payload, 0));
            case 0x0900:
                return setModule(le16(payload, 0), payload);
            case 0x0E06:
                return anc(payload);
            case 0x0E13:
                return StandInEarbud.frame(0x5B, id, 0, new byte[]{0, 1, sealing, sealing});
            case 0x0CCF: {
                byte[] data = new byte[12];
                data[0] = a2dpRate;
                putInt(data, 1, a2dpLatency);
                data[5] = a2dpCodec;
                data[6] = minBitPool;
                data[7] = maxBitPool;
                putInt(data, 8, a2dpBitRate);
                return StandInEarbud.frame(0x5B, id, 0, data);
            }
            case 0x1700:
                return StandInEarbud.raw(0x5D, id, antenna);
            case 0x2C01:
                findMe = payload.length > 2 ? payload[2] : 0;
                return StandInEarbud.frame(0x5B, id, 0, new byte[0]);
            case 0x000A:
                nv.put(NV_AUTO_PAUSE, new byte[]{payload[0]});
                return StandInEarbud.frame(0x5B, id, 0, new byte[0]);
            case 0x1101:
                // game mode on (A4) or off (A5), else a key event
                if (payload[0] == (byte) 0xA4 || payload[0] == (byte) 0xA5) {
                    gameMode = (byte) (payload[0] == (byte) 0xA4 ? 1 : 0);
                } else {
                    lastKeyEvent = le16(payload, 0);
                }
                return StandInEarbud.frame(0x5B, id, 0, new byte[0]);
            case 0x0201: case 0x0403: case 0x04A2: case 0x0431:
                return chip.answer(id, payload);
            case 0x0402: case 0x0404: case 0x0430: case 0x0CD6: case 0x1C00: case 0x1C01: case 0x1C02: case 0x1C03:
            case 0x1C04: case 0x1C05: case 0x1C06: case 0x1C08: case 0x1C09: case 0x1C0A: case 0x1C0B: case 0x1D02:
                return fota.answer(id, payload);
            default:
                return peq.answer(id, payload);
        }
    }

    /**
     * 0x1C07 [role] -> [status][role][length][version]; 0x1C07 [count][role] ->
     * [status][count][role][length][version].
     */
    byte[] firmwareVersion(int id, byte[] payload) {
        byte[] text = firmwareVersion.getBytes(StandardCharsets.US_ASCII);
        byte[] head = payload.length > 1 ? new byte[]{1, payload[1], (byte) text.length}
                : new byte[]{payload[0], (byte) text.length};
        return StandInEarbud.frame(0x5D, id, 0, concat(head, text));
    }

    /**
     * 0x0901 [module LE] -> [module LE][status][value].
     */
    private byte[] readModule(int module) {
        byte[] value;
        switch (module) {
            case MODULE_ANC:
                value = new byte[]{ancFilter, (byte) ancGain, (byte) (ancGain >> 8)};
                break;
            case MODULE_GAME_MODE:
                value = new byte[]{gameMode};
                break;
            case MODULE_PASS_THRU_GAIN:
                value = new byte[]{(byte) passThruGain, (byte) (passThruGain >> 8)};
                break;
            case MODULE_TOUCH:
                value = new byte[]{touch};
                break;
            case MODULE_SHARE_MODE:
                value = new byte[]{shareMode};
                break;
            case MODULE_AUTO_POWER_OFF:
                value = new byte[]{autoPowerOff, (byte) autoPowerOffSeconds, (byte) (autoPowerOffSeconds >> 8)};
                break;
            default:
                return StandInEarbud.raw(0x5B, 0x0901, new byte[]{(byte) module, (byte) (module >> 8), 1});
        }
        return StandInEarbud.raw(0x5B, 0x0901, concat(new byte[]{(byte) module, (byte) (module >> 8), 0}, value));
    }

    /**
     * 0x0900 [module LE][value] sets a module -> [module LE][status].
     */
    private byte[] setModule(int module, byte[] payload) {
        switch (module) {
            case MODULE_TOUCH:
                touch = payload[2];
                break;
            case MODULE_SHARE_MODE:
                shareMode = payload[2];
                break;
            case MODULE_AUTO_POWER_OFF:
                autoPowerOff = payload[2];
                autoPowerOffSeconds = (short) le16(payload, 3);
                break;
            default:
                return StandInEarbud.raw(0x5B, 0x0900, new byte[]{(byte) module, (byte) (module >> 8), 1});
        }
        return StandInEarbud.raw(0x5B, 0x0900, new byte[]{(byte) module, (byte) (module >> 8), 0});
    }

    /**
     * 0x0E06 [00][sub]...: 0x0A on [filter mode 01], 0x0B off, 0x0F gain [gain LE] of the filter
     * on: the pass-through gain (module 7) for a pass-through filter (9 to 11), else the ANC gain.
     * The answer echoes the sub-command and that gain.
     */
    private byte[] anc(byte[] payload) {
        switch (payload[1]) {
            case 0x0A:
                ancFilter = payload[2];
                break;
            case 0x0B:
                ancFilter = 0;
                break;
            case 0x0F:
                if (ancFilter >= 9) {
                    passThruGain = (short) le16(payload, 2);
                } else {
                    ancGain = (short) le16(payload, 2);
                }
                break;
            default:
                return StandInEarbud.frame(0x5B, 0x0E06, 1, new byte[]{payload[1]});
        }
        short gain = ancFilter >= 9 ? passThruGain : ancGain;
        return StandInEarbud.frame(0x5B, 0x0E06, 0, new byte[]{payload[1], (byte) gain, (byte) (gain >> 8)});
    }

    static int le16(byte[] b, int at) {
        return (b[at] & 0xFF) | ((b[at + 1] & 0xFF) << 8);
    }

    static int le32(byte[] b, int at) {
        return le16(b, at) | le16(b, at + 2) << 16;
    }

    static void putInt(byte[] b, int at, int value) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
