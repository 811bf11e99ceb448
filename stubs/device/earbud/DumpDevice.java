package earbud;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Part of the stand-in earbud: its logs and dumps. It answers the NV reads and writes with an id
 * echo (0x0A0C, 0x0A0D) from the agent bud's key store, the boot reason (0x1E00), the dump
 * trigger, region and log address (0x1E03-0x1E05) from the dumps it holds, its build info
 * (0x1E08), the online log (0x1E09) and its modules (0x1E0A, 0x1E0B), the CPU log filters
 * (0x1E0C-0x1E0E), the voice dump's start and stop (0x0F11), and the reset (0x5C/0x1C05). It
 * sends the dump pages, the online log and the voice dump as 0x5D frames.
 */
public class DumpDevice {
    public static final int NV_OFFLINE_LOG = 0xF007;
    public static final int NV_MINI_DUMP = 0xF060;
    public static final int NV_MINI_DUMP_1562 = 0xF061;
    public static final int BOOT_POWER_ON = 0;
    public static final int BOOT_RESET = 1;
    public static final int BOOT_EXCEPTION = 2;
    static final int PAGE = 256;
    /**
     * Flash address of each dump region, by dump type: 0 exception log, 1 mini dump, 2 offline log.
     */
    static final int[] REGION = {0x100000, 0x200000, 0x300000};

    private final StandInEarbud earbud;
    public volatile int bootReason = BOOT_POWER_ON;
    /**
     * What each dump region holds, by dump type.
     */
    public final byte[][] dumps = {new byte[0], new byte[0], new byte[0]};
    private volatile boolean dumpTriggered;
    public volatile byte cpuId = 1;
    public volatile String cpuName = "CM4";
    public volatile String sdkVersion = "SDK 1.2.0";
    public volatile String buildTime = "2024/05/06 07:08:09";
    /**
     * The online log: whether module logging is on, the modules, and the lines they log.
     */
    public volatile boolean moduleLogOn = true;
    public final List<LogModule> modules = new CopyOnWriteArrayList<>(List.of(
            new LogModule(0, "SYS"), new LogModule(1, "BT"), new LogModule(2, "AUDIO")));
    public final List<LogLine> log = new CopyOnWriteArrayList<>();
    /**
     * The CPU log filters in use and as saved, which a reset restores, by CPU id: bit 4 records
     * the log, bits 0-1 are the level.
     */
    public final byte[] cpuFilters = new byte[2];
    public final byte[] savedCpuFilters = new byte[2];
    /**
     * The voice dump: main and reference microphone samples, sent frameSamples per frame with the
     * reference's format (3 reference mic, 5 echo reference); the frames in lostFrames are lost
     * on the way.
     */
    public volatile short[] mainMic = new short[0];
    public volatile short[] refMic = new short[0];
    public volatile int frameSamples = 4;
    public volatile byte refFormat = 3;
    public final Set<Integer> lostFrames = ConcurrentHashMap.newKeySet();

    DumpDevice(StandInEarbud earbud) {
        this.earbud = earbud;
        for (int role = 0; role < 2; role++) {
            earbud.bud(role).nv.put(NV_OFFLINE_LOG, new byte[]{0x01, 0x00});
            earbud.bud(role).nv.put(NV_MINI_DUMP, new byte[4]);
            earbud.bud(role).nv.put(NV_MINI_DUMP_1562, new byte[4]);
        }
    }

    /**
     * The earbud crashes: it keeps an exception log, a header giving the reason (bytes 63-110)
     * and the time (bytes 111-158) followed by two pages of memory, and boots again.
     */
    public void crash(String reason, String time) {
        byte[] dump = new byte[3 * PAGE];
        for (int i = PAGE; i < dump.length; i++) {
            dump[i] = (byte) i;
        }
        byte[] text = reason.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, dump, 63, text.length);
        text = time.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, dump, 111, text.length);
        dumps[0] = dump;
        bootReason = BOOT_EXCEPTION;
    }

    /**
     * Sends the voice dump: per frame [status][seq][2 channels][samples per channel LE32]
     * [reference format][main samples][reference samples], samples 16-bit LE.
     */
    public void sendVoiceDump() {
        for (byte[] frame : voiceDump()) {
            earbud.push(frame);
        }
    }

    private List<byte[]> voiceDump() {
        List<byte[]> frames = new ArrayList<>();
        for (int f = 0; f < mainMic.length / frameSamples; f++) {
            byte[] data = {0, (byte) f, 2, 0, 0, 0, 0, refFormat};
            Bud.putInt(data, 3, frameSamples);
            byte[] pcm = new byte[4 * frameSamples];
            for (int i = 0; i < frameSamples; i++) {
                short main = mainMic[f * frameSamples + i];
                short ref = refMic[f * frameSamples + i];
                pcm[2 * i] = (byte) main;
                pcm[2 * i + 1] = (byte) (main >> 8);
                pcm[2 * (frameSamples + i)] = (byte) ref;
                pcm[2 * (frameSamples + i) + 1] = (byte) (ref >> 8);
            }
            if (!lostFrames.contains(f)) {
                frames.add(StandInEarbud.raw(0x5D, 0x0F11, Bud.concat(data, pcm)));
            }
        }
        return frames;
    }

    /**
     * The frames the earbud sends back for one request, or null if it is none of these.
     */
    List<byte[]> answer(byte frameType, int id, byte[] payload) {
        if (frameType == 0x5C && id == 0x1C05) {
            // reset: the earbud boots again, with the CPU filters as saved
            bootReason = BOOT_RESET;
            System.arraycopy(savedCpuFilters, 0, cpuFilters, 0, cpuFilters.length);
            dumpTriggered = false;
            return new ArrayList<>();
        }
        if (frameType != 0x5A) {
            return null;
        }
        List<byte[]> out = new ArrayList<>();
        Bud bud = earbud.bud(0);
        switch (id) {
            case 0x0A0C: {
                // NV read [key LE] -> [key LE][length LE][value]
                byte[] value = bud.nv.get(Bud.le16(payload, 0));
                byte[] head = {payload[0], payload[1], 0, 0};
                if (value != null) {
                    head[2] = (byte) value.length;
                    head[3] = (byte) (value.length >> 8);
                }
                out.add(StandInEarbud.frame(0x5B, id, value == null ? 1 : 0, value == null ? head : Bud.concat(head, value)));
                break;
            }
            case 0x0A0D:
                // NV write [key LE][value] -> [key LE]
                bud.nv.put(Bud.le16(payload, 0), Arrays.copyOfRange(payload, 2, payload.length));
                out.add(StandInEarbud.frame(0x5B, id, 0, new byte[]{payload[0], payload[1]}));
                break;
            case 0x1E00: {
                byte[] reason = new byte[4];
                Bud.putInt(reason, 0, bootReason);
                out.add(StandInEarbud.frame(0x5B, id, 0, reason));
                break;
            }
            case 0x1E03:
                dumpTriggered = true;
                out.add(StandInEarbud.frame(0x5B, id, 0, new byte[0]));
                break;
            case 0x1E04:
                // region of a dump [type] -> [type][start LE32][end LE32]
                out.add(region(id, payload[0], REGION[payload[0]]));
                break;
            case 0x1E05: {
                // the dump from an address [type][address LE32] -> [type][address LE32][end LE32],
                // then the pages 0x5D [status][type][page LE16][address LE32][256 bytes]
                int type = payload[0];
                int address = Bud.le16(payload, 1) | Bud.le16(payload, 3) << 16;
                out.add(region(id, type, address));
                for (int at = address; dumpTriggered && at < REGION[type] + dumps[type].length; at += PAGE) {
                    byte[] page = new byte[8 + PAGE];
                    Arrays.fill(page, 8, page.length, (byte) 0xFF);
                    page[1] = (byte) type;
                    page[2] = (byte) ((at - address) / PAGE);
                    page[3] = (byte) ((at - address) / PAGE >> 8);
                    Bud.putInt(page, 4, at);
                    int from = at - REGION[type];
                    System.arraycopy(dumps[type], from, page, 8, Math.min(PAGE, dumps[type].length - from));
                    out.add(StandInEarbud.raw(0x5D, id, page));
                }
                break;
            }
            case 0x1E08: {
                // build info -> [cpu id][name 16][SDK version 48][build time 48], NUL-padded
                byte[] info = new byte[113];
                info[0] = cpuId;
                putText(info, 1, 16, cpuName);
                putText(info, 17, 48, sdkVersion);
                putText(info, 65, 48, buildTime);
                out.add(StandInEarbud.frame(0x5B, id, 0, info));
                break;
            }
            case 0x1E09:
                // the online log from its start: 0x5D/0x0F10 [module][level][8 reserved][text]
                // for each line of a module that is on, at or above the module's level
                out.add(StandInEarbud.frame(0x5B, id, 0, new byte[0]));
                for (LogLine line : log) {
                    LogModule module = module(line.module);
                    if (module != null && module.state == 0 && line.level >= module.level) {
                        byte[] head = new byte[10];
                        head[0] = line.module;
                        head[1] = line.level;
                        out.add(StandInEarbud.raw(0x5D, 0x0F10, Bud.concat(head, line.text.getBytes(StandardCharsets.US_ASCII))));
                    }
                }
                break;
            case 0x0F11:
                // the voice dump [1 start, 0 stop][reference format], sent after the answer
                refFormat = payload[1];
                out.add(StandInEarbud.frame(0x5B, id, 0, new byte[0]));
                if (payload[0] == 1) {
                    out.addAll(voiceDump());
                }
                break;
            case 0x1E0A: {
                // modules -> [F0 when module logging is on][per module: id, state, level, tag 8]
                byte[] info = new byte[1 + 11 * modules.size()];
                info[0] = (byte) (moduleLogOn ? 0xF0 : 0);
                int at = 1;
                for (LogModule module : modules) {
                    info[at] = module.id;
                    info[at + 1] = module.state;
                    info[at + 2] = module.level;
                    putText(info, at + 3, 8, module.tag);
                    at += 11;
                }
                out.add(StandInEarbud.frame(0x5B, id, 0, info));
                break;
            }
            case 0x1E0B: {
                // [module id][index][state << 4 | level]
                LogModule module = module(payload[0]);
                if (module != null) {
                    module.state = (byte) ((payload[2] >> 4) & 0x0F);
                    module.level = (byte) (payload[2] & 0x0F);
                }
                out.add(StandInEarbud.frame(0x5B, id, module == null ? 1 : 0, new byte[0]));
                break;
            }
            case 0x1E0C:
                out.add(StandInEarbud.frame(0x5B, id, 0, new byte[]{payload[0], cpuFilters[payload[0]]}));
                break;
            case 0x1E0D:
                cpuFilters[payload[0]] = payload[1];
                out.add(StandInEarbud.frame(0x5B, id, 0, new byte[0]));
                break;
            case 0x1E0E:
                System.arraycopy(cpuFilters, 0, savedCpuFilters, 0, cpuFilters.length);
                out.add(StandInEarbud.frame(0x5B, id, 0, new byte[0]));
                break;
            default:
                return null;
        }
        return out;
    }

    /**
     * [type][start LE32][end LE32] of a dump from start to the end of its region; status 1 until
     * a dump is triggered.
     */
    private byte[] region(int id, int type, int start) {
        byte[] data = new byte[9];
        data[0] = (byte) type;
        Bud.putInt(data, 1, start);
        Bud.putInt(data, 5, REGION[type] + dumps[type].length);
        return StandInEarbud.frame(0x5B, id, dumpTriggered ? 0 : 1, data);
    }

    private LogModule module(byte id) {
        for (LogModule module : modules) {
            if (module.id == id) {
                return module;
            }
        }
        return null;
    }

    private static void putText(byte[] b, int at, int max, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, b, at, Math.min(max, bytes.length));
    }

    /**
     * One module of the online log: state 0 on, 1 off; it logs lines at or above its level.
     */
    public static class LogModule {
        public final byte id;
        public final String tag;
        public volatile byte state = 0;
        public volatile byte level = 0;

        public LogModule(int id, String tag) {
            this.id = (byte) id;
            this.tag = tag;
        }
    }

    /**
     * One line a module logs, at a level (0 debug to 3 error).
     */
    public static class LogLine {
        public final byte module;
        public final byte level;
        public final String text;

        public LogLine(int module, int level, String text) {
            this.module = (byte) module;
            this.level = (byte) level;
            this.text = text;
        }
    }
}
