/*
 * Turns the offline log on or off by writing the NV value back with bit 5 of its first byte
 * changed. send takes the bytes from getIvData, as stored by OfflineLogStatusStage, edits that
 * array, and sends the NV id followed by the value. onResponse checks only the status and the
 * echoed id.
 */
package app.dump.stage;

import app.bytes.HexUtils;
import app.dump.DumpManager;
import app.test.stage.BaseStage;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;

public class SetOfflineLogStatusStage extends BaseStage {

    String stageName = "StageSetOfflinelogStatus";

    protected int nvId = 61447;

    private byte enable;

    private DumpManager dumpManager;

    public SetOfflineLogStatusStage(DumpManager dumpManager, byte enable) {
        super(dumpManager);
        this.raceId = 2573;
        this.raceType = 91;
        this.enable = enable;
        this.dumpManager = dumpManager;
        this.critical = true;
    }

    @Override
    public void send() {
        final byte[] nvIdByte = HexUtils.shortToBytes((short) nvId);
        byte[] ivData = dumpManager.getIvData();
        // Only 0x01 enables; any other value clears the bit. Other bits are kept: 0x05 becomes
        // 0x25 when enabling, and 0x25 becomes 0x05 when disabling. The array needs at least one
        // byte.
        if (enable == 0x01) {
            ivData[0] |= (byte) (0x01 << 5);
        } else {
            ivData[0] &= ~(byte) (0x01 << 5);
        }
        byte[] payload = new byte[nvIdByte.length + ivData.length];
        System.arraycopy(nvIdByte, 0, payload, 0, nvIdByte.length);
        System.arraycopy(ivData, 0, payload, nvIdByte.length, ivData.length);

        Command command = new Command((byte) 90, raceId, payload);
        PacketQueue.offer(command);
        commandMap.put(stageName, command);
    }

    @Override
    public void onResponse(int id, byte[] cmd, byte s, int v) {
        Logger.d(stageName, stageName + " resp status: " + s);
        Command command = commandMap.get(stageName);
        PacketStatus status;

        if (s == 0) {
            int retNvId = HexUtils.bytesToIntBE(cmd[8], cmd[7]);

            // A reply naming another NV id counts as a failure with errorCode 1, even when the
            // status byte is 0.
            if (nvId != retNvId) {
                Logger.d(stageName, "NV Id does not match. queryNvId=" + nvId + " returnNvId=" + retNvId);
                respSuccess = false;
                this.errorCode = 1;
                command.setStatus(PacketStatus.Error);
                listener.onStageError(stageName, "NV Id does not match. queryNvId=" + nvId + " returnNvId=" + retNvId);
                return;
            }
            status = PacketStatus.Success;
        } else {
            listener.onStageError(stageName, "status error: " + s);
            status = PacketStatus.Error;
        }
        command.setStatus(status);
    }
}
