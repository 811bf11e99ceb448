/*
 * Asks the device for the start and end addresses of one dump log, given its type and an address,
 * and passes them to the listener together with that type and address. The constructor builds the
 * payload. send queues the command and files it under stageName. onResponse reads that command
 * back to set its status, so send must run first. The start value comes from response bytes 8 to
 * 11.
 */
package app.dump.stage;

import app.bytes.HexUtils;
import app.dump.DumpManager;
import app.test.stage.BaseStage;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;

public class DumpLogAddressStage extends BaseStage {

    String stageName = "StageQueryDumpLogAddress";

    /**
     * Byte 0 holds the dump type's ordinal (Mini_Dump gives 1) and bytes 1 to 4 hold the address
     * bytes from intToBytesLE, which must not be more than four.
     */
    public byte[] payload = new byte[5];

    private DumpType dumpType;

    private int address;

    public DumpLogAddressStage(DumpManager dumpManager, DumpType type, int addr) {
        super(dumpManager);
        this.raceId = 7685;
        raceType = 91;
        address = addr;
        dumpType = type;
        byte[] addrBytes = HexUtils.intToBytesLE(addr);
        payload[0] = (byte) (type.ordinal());
        System.arraycopy(addrBytes, 0, payload, 1, addrBytes.length);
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
            listener.onDumpLogAddress(start, end, dumpType, address);
        } else {
            listener.onStageError(stageName, "status error: " + s);
            command.setStatus(PacketStatus.Error);
        }
    }
}
