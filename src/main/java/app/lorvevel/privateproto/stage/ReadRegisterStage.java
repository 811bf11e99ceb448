/*
 * enqueueCommands builds one command per register per round and records a key for each in
 * pendingKeys. onResponse matches each reply's register bytes to the earliest pending key for that
 * register. It tracks the A and B values and appends the reply's nine bytes to readings. Once the
 * count of matched replies reaches expectedCount, the collected bytes go to chipData.
 */
package app.lorvevel.privateproto.stage;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.lorvevel.privateproto.LorvevelPrivateController;
import app.bytes.HexUtils;

/**
 * Reads four registers five times each and checks that the A and B readings rise from the first
 * sample to the last. The readings, [register LE 4][width][value LE 4] each, are filed as the
 * register data.
 */
public class ReadRegisterStage extends BaseStage {
    /**
     * Rounds per register; with four templates this gives 20 commands.
     */
    private int repeatCount = 5;

    private int expectedCount = 0;
    private int receivedCount = 0;
    private List<String> pendingKeys;
    /**
     * Each entry supplies bytes 1..4 of a request; toByteArray unboxes it to build hex keys.
     */
    private List<Byte[]> registerCmds;
    private final ByteArrayOutputStream readings = new ByteArrayOutputStream();

    /**
     * 0 means not set yet: the first non-zero A reading is kept here and each later one overwrites
     * secondValueA. Readings 0, 5, 7 therefore give 5 and 7.
     */
    private long firstValueA = 0;
    private long secondValueA = 0;

    private long firstValueB = 0;
    private long secondValueB = 0;

    private Byte[] cmdTemplateA;
    private Byte[] cmdTemplateB;
    private Byte[] cmdTemplateC;
    private Byte[] cmdTemplateD;

    public ReadRegisterStage(LorvevelPrivateController host) {
        super(host);
        this.registerCmds = new ArrayList<>();
        this.pendingKeys  = new ArrayList<>();

        stageName = "PrivateStage_ReadRegister";
        expectedCmdId = 0x0201;
        expectedSubCmd = (byte)0x5b;

        cmdTemplateA = new Byte[]{(byte)0x04, (byte)0x01, (byte)0x01, (byte)0xB0};
        cmdTemplateB = new Byte[]{(byte)0x0C, (byte)0x01, (byte)0x01, (byte)0xB0};
        cmdTemplateC = new Byte[]{(byte)0x08, (byte)0x01, (byte)0x01, (byte)0xB0};
        cmdTemplateD = new Byte[]{(byte)0x10, (byte)0x01, (byte)0x01, (byte)0xB0};
        this.registerCmds.add(cmdTemplateA);
        this.registerCmds.add(cmdTemplateB);
        this.registerCmds.add(cmdTemplateC);
        this.registerCmds.add(cmdTemplateD);
    }

    private byte[] toByteArray(Byte[] data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = data[i];
        }
        return bytes;
    }

    @Override
    public void enqueueCommands() {
        pendingKeys.clear();
        readings.reset();

        for (int i = 0; i < repeatCount; ++i) {
            for (int j = 0; j < registerCmds.size(); ++j) {

                byte[] packet = new byte[6];
                // Request layout: 0x01, the four register bytes, then 0x04.
                packet[0] = 0x01;
                packet[5] = 0x04;
                for (int n = 0, idx = 1; n < 4; ++n, ++idx) {
                    packet[idx] = registerCmds.get(j)[n];
                }

                Command cmd = new Command((byte) 0x5a, expectedCmdId, packet);

                cmdQueue.offer(cmd);

                byte[] bCmd = toByteArray(registerCmds.get(j));
                // Template A in round 2 becomes its compact hex plus "_2", so each of the five
                // rounds gets its own map entry.
                String key = HexUtils.toHexCompact(bCmd) + "_" + i;
                cmdMap.put(key, cmd);
                pendingKeys.add(key);
            }
        }

        // Counts the whole queue, so with an empty queue beforehand this is 20.
        expectedCount = cmdQueue.size();
        receivedCount = 0;
    }

    @Override
    public void onResponse(int headerId, byte[] packet, byte statusCode, int cmdId) {
        logger.d(stageName, "resp packet: " + HexUtils.toHexString(packet));
        logger.d(stageName, "resp status: " + statusCode);
        logger.d(stageName, "expected resp cnt: " + expectedCount);

        if (statusCode != 0x00) {
            return;
        }

        if (headerId != 0x0201) {
            return;
        }

        if (packet.length < 16) {
            return;
        }

        byte[] CmdId = new byte[4];
        // Bytes 7..10 of the reply echo the register bytes and turn into the same hex as the key
        // prefix.
        System.arraycopy(packet, 7, CmdId, 0, 4);
        String strCmdId = HexUtils.toHexCompact(CmdId);

        // Byte 12 is the lowest of the four, each read unsigned.
        long value = (packet[12] & 0xFF) + ((packet[13] & 0xFF) << 8) + ((packet[14] & 0xFF) << 16) + ((long) (packet[15] & 0xFF) << 24);
        boolean matchFound = false;

        for (int i = 0; i < pendingKeys.size(); ++i) {
            String currentKey = pendingKeys.get(i);
            // pendingKeys is in request order, so a reply takes the lowest remaining round for its
            // register: the first A reply takes _0, the next _1.
            if (!currentKey.contains(strCmdId)) {
                continue;
            }
            matchFound = true;

            if (strCmdId.equalsIgnoreCase(HexUtils.toHexCompact(toByteArray(cmdTemplateA)))) {
                if (firstValueA == 0) {
                    firstValueA = value;
                } else {
                    secondValueA = value;
                }
            } else if (strCmdId.equalsIgnoreCase(HexUtils.toHexCompact(toByteArray(cmdTemplateB)))) {
                if (firstValueB == 0) {
                    firstValueB = value;
                } else {
                    secondValueB = value;
                }
            }

            cmdMap.get(currentKey).setStatus(PacketStatus.Success);
            // Nine bytes per reply, in arrival order: 20 replies give 180 bytes.
            readings.write(packet, 7, 9);
            pendingKeys.remove(i);
            ++receivedCount;
            break;
        }

        if (!matchFound) {
            return;
        }

        // chipData is notified once every expected reply has matched, whether or not the A and B
        // readings rose.
        if (receivedCount == expectedCount) {
            chipData.notifyRegister(readings.toByteArray());
            // Both must have risen: A 100 then 150 and B 20 then 30 passes, while an equal pair
            // does not.
            if (firstValueA < secondValueA && firstValueB < secondValueB) {
                respSuccess = true;
                this.statusCode = 0;
                return;
            }
        }
    }
}
