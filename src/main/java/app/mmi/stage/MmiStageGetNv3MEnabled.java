/*
 * Reads NV item 0xF2E6 through createCommand and stores the result as CodecConfig's MPEG-3 enabled
 * flag. buildRequest queues the command and records it under stageName, and onResponse either
 * marks it Success with result 0 or marks it NotSend with result -1.
 */
package app.mmi.stage;

import app.bluetooth.codec.info.CodecConfig;
import app.bytes.HexUtils;
import app.device.DeviceRole2;
import app.listener.MmiManager;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;

public class MmiStageGetNv3MEnabled extends MmiStage {
    /**
     * Cast to short in buildRequest; only its low 16 bits are sent.
     */
    protected int nvItemId = 0xF2E6;

    public MmiStageGetNv3MEnabled(MmiManager manager) {
        super(manager);
        stageName = "MmiStageGetNV_3MEnabled";
        DeviceRole2 role = DeviceRole2.AGENT;
    }

    @Override
    public void buildRequest() {
        byte[] nv_item_id = HexUtils.shortToBytes((short)nvItemId);
        Command cmd = createCommand(nv_item_id);

        packetQueue.offer(cmd);
        commandMap.put(stageName, cmd);
    }

    @Override
    public void onResponse(int cmdId, byte[] payload, byte status, int parameters) {
        // The length is taken from bytes 2 and 3, with byte 3 passed first to bytesToShortBE.
        short len = HexUtils.bytesToShortBE(payload[3], payload[2]);
        logger.d(stageName, "resp length: " + len);

        Command cmd = commandMap.get(stageName);
        // A length of at least 5 is required before byte 8 is read. The flag is true only when
        // that byte equals 1, and any other value gives false.
        if (len >= 5) {
            CodecConfig.getInstance().setMpeg3Enabled((payload[8] == 1));

            completed = true;
            resultCode = 0;
            cmd.setStatus(PacketStatus.Success);
        } else {
            completed = false;
            resultCode = -1;
            cmd.setStatus(PacketStatus.NotSend);
        }
    }
}
