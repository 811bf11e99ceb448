/*
 * Reads the mini dump setting kept under NV id 0xF061 and caches its key data on the device for
 * GallatorStatusSet1562 to change. send queues that id as the parameter and stores the command
 * under tag. onResponse accepts the reply only if the echoed id matches, then stores the key data
 * and reports whether mini dump is on.
 */
package gallator;

import app.dump.DumpManager;
import app.test.stage.BaseStage;

import app.bytes.HexUtils;

import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;

/**
 * Mini dump 状态查询
 */
public class GallatorStatusQuery1562 extends BaseStage {
    String tag = "StageQueryMinidumpStatus1562";
    private int nvId = 0xF061;
    private DumpManager device;

    public GallatorStatusQuery1562(DumpManager device){
        super(device);

        this.raceId = 0x0A0C;
        this.raceType = 0x5b;
        this.device = device;
        this.expectResponse = true;
    }

    @Override
    public void send() {
        byte[] param = HexUtils.shortToBytes((short)nvId);
        Command command = createCommand(param);
        PacketQueue.offer(command);
        commandMap.put(tag, command);
    }

    @Override
    public void onResponse(int packetId, byte[] payload, byte status, int packetGroup) {
        Logger.d(tag, "StageQueryGallatorStatus resp status: "+status);

        Command command = commandMap.get(tag);
        if (status == 0) {
            // The echoed id sits in bytes 7-8. On a mismatch the command becomes Error with
            // errorCode 1, and the method returns without touching the key data.
            int returnNvId = HexUtils.bytesToIntBE(payload[8], payload[7]);
            if (nvId != returnNvId) {
                Logger.d(tag, "NV Id does not match. queryNvId=" + nvId + " returnNvId=" + returnNvId);
                this.respSuccess = false;
                this.errorCode = 1;
                command.setStatus(PacketStatus.Error);
                listener.onStageError(tag,"NV Id does not match. queryNvId=" + nvId + " returnNvId=" + returnNvId);
                return;
            }

            command.setStatus(PacketStatus.Success);

            // The key length is in bytes 9-10, with the key bytes from byte 11 onward.
            int keyLength = HexUtils.bytesToIntBE(payload[10], payload[9]);
            byte[] keyData = new byte[keyLength];
            System.arraycopy(payload, 11, keyData, 0, keyData.length);
            device.setKeyData(keyData);

            // 设置mini dump开关的日志
            boolean gallaTorEnable = ((payload[11] >> 3) & (byte) (0x01)) != 0;
            // Becomes 1 when bit 3 of the first key byte is set, e.g. 0x08 gives (0x08 >> 3) & 1 =
            // 1.
            byte enable = 0x00;
            if(gallaTorEnable){
                enable = 0x01;
            }
            listener.broadcastMiniDumpStatus(enable);
        } else {
            listener.onStageError(tag,"status error: "+status);
            command.setStatus(PacketStatus.Error);
        }
    }
}
