/*
 * Asks the device for the start and end of the dump region for one dump type and reports them to
 * the listener. send queues the command and records it under stageName. onResponse looks that
 * command up to mark it Success or Error, so it depends on send having run. The start value is
 * read from response bytes 8 to 11.
 */
package app.dump.stage;

import app.bytes.HexUtils;
import app.dump.DumpManager;
import app.test.stage.BaseStage;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;

public class DumpRegionInfoStage extends BaseStage {

    String stageName = "StageGetDumpRegionInfo";

    public byte[] payload = new byte[1];

    private DumpType dumpType;

    public DumpRegionInfoStage(DumpManager dumpManager, DumpType type) {
        super(dumpManager);
        this.raceId = 7684;
        raceType = 91;
        payload[0] = (byte) (type.ordinal());
        dumpType = type;
    }

    @Override
    public void send() {
        Command command = new Command((byte) 90, raceId, payload);
        PacketQueue.offer(command);
        commandMap.put(stageName, command);
    }

    @Override
    public void onResponse(int id, byte[] cmd, byte s, int v) {
        Logger.d(stageName, stageName + " resp status: " + s);
        Command command = this.commandMap.get(stageName);
        if (s == 0) {
            command.setStatus(PacketStatus.Success);
            byte[] data1 = new byte[4];
            byte[] data2 = new byte[4];
            System.arraycopy(cmd, 8, data1, 0, data1.length);
            System.arraycopy(cmd, 12, data2, 0, data2.length - 1);
            int start = HexUtils.bytesToIntLE(data1);
            int end = HexUtils.bytesToIntLE(data2);
            listener.onDumpRegionInfo(start, end, dumpType);
        } else {
            // On failure the message is only the dump type's name, e.g. "Offline_Log", not the
            // status byte.
            listener.onStageError(stageName, "" + dumpType);
            command.setStatus(PacketStatus.Error);
        }
    }
}
