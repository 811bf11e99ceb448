/*
 * Reads an NV item from the device, keeps its raw value bytes in DumpManager through setIvData,
 * and reports the offline log on/off bit to the listener. send queues the NV id and files the
 * command under stageName. onResponse checks the echoed id and the declared length before copying
 * anything. The stored bytes are what SetOfflineLogStatusStage reads with getIvData to build its
 * write, so this query has to run before it.
 */
package app.dump.stage;

import app.bytes.HexUtils;
import app.dump.DumpManager;
import app.test.stage.BaseStage;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;

public class OfflineLogStatusStage extends BaseStage {

    String stageName = "StageQueryOfflinelogStatus";

    private int nvId = 61447;

    private DumpManager dumpManager;

    public OfflineLogStatusStage(DumpManager dumpManager) {
        super(dumpManager);
        this.raceId = 2572;
        this.raceType = 91;
        this.dumpManager = dumpManager;
        this.critical = true;
    }

    @Override
    public void send() {
        final byte[] nvIdByte = HexUtils.shortToBytes((short) nvId);
        Command command = createCommand(nvIdByte);
        PacketQueue.offer(command);
        commandMap.put(stageName, command);
    }

    @Override
    public void onResponse(int id, byte[] cmd, byte s, int v) {
        Logger.d(stageName, stageName + " resp status: " + s);
        Command command = commandMap.get(stageName);

        if (s == 0) {
            // The NV id echoed in response bytes 7 and 8 must match the one sent, or the stage
            // fails with errorCode 1.
            int retNvId = HexUtils.bytesToIntBE(cmd[8], cmd[7]);

            if (nvId != retNvId) {
                Logger.d(stageName, "NV Id does not match. queryNvId=" + nvId + " returnNvId=" + retNvId);
                this.respSuccess = false;
                this.errorCode = 1;
                command.setStatus(PacketStatus.Error);
                listener.onStageError(stageName, "NV Id does not match. queryNvId=" + nvId + " returnNvId=" + retNvId);
                return;
            }
            int length = HexUtils.bytesToShortBE(cmd[10], cmd[9]);
            // The value starts at byte 11. cmd must hold length bytes from there, and at least one
            // even when length is 0, because cmd[11] is read below; e.g. length 4 needs 15 bytes
            // and length 0 needs 12.
            if (length < 0 || cmd.length < 11 + Math.max(length, 1)) {
                Logger.d(stageName, "Invalid NV value length: " + length);
                this.respSuccess = false;
                command.setStatus(PacketStatus.Error);
                listener.onStageError(stageName, "Invalid NV value length: " + length);
                return;
            }
            command.setStatus(PacketStatus.Success);
            byte[] ivData = new byte[length];
            System.arraycopy(cmd, 11, ivData, 0, ivData.length);
            dumpManager.setIvData(ivData);

            // Bit 5 of the first value byte holds the offline log state
            byte status_code = cmd[11];
            // E.g. status_code 0x20 or 0x3F gives 1, and 0xDF gives 0.
            byte statusv = (byte) (status_code >> 5 & 0x01);
            listener.onOfflineLogStatus(statusv);
        } else {
            listener.onStageError(stageName, "status error: " + s);
            command.setStatus(PacketStatus.Error);
        }
    }
}
