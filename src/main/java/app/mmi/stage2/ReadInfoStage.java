/*
 * Sends requestId, 0xe1e0 unless changed, as its payload and expects a 12-byte info block in
 * return. The constructor sets neither commandId nor packetType. onResponse handles any reply it
 * is given without checking the id or the status.
 */
package app.mmi.stage2;

import app.sdk.core.callback.MmiHostCallback;
import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.device.DeviceRole2;

public class ReadInfoStage extends BaseStage {
    /**
     * Protected, so a subclass can change the key before buildRequest serializes it.
     */
    protected int requestId = 0xe1e0;

    public ReadInfoStage(MmiHostCallback mgr) {
        super(mgr);
        DeviceRole2 role = DeviceRole2.AGENT;
    }

    @Override
    public void buildRequest() {
        byte[] data = HexUtils.shortToBytes((short) requestId);
        Command cmd = createCommand(data);
        packetQueue.offer(cmd);
        commandMap.put(stageName, cmd);
    }

    @Override
    public void onResponse(int commandId, byte[] packet, byte statusId, int status) {
        byte[] info;
        int length;
        length = HexUtils.bytesToShortBE(packet[7], packet[6]);
        logger.d(stageName, "resp length: " + length);
        Command lastCmd = commandMap.get(stageName);
        // The length field sits at bytes 6 and 7 low byte first. Only a length of exactly 12
        // copies bytes 8 to 19, completes the stage and broadcasts them; any other length marks
        // NotSend.
        if(length == 12) {
            info = new byte[length];
            System.arraycopy(packet, 8, info, 0, info.length);
            this.completed = true;
            this.retryCount = 0;
            lastCmd.setStatus(PacketStatus.Success);
            eventDispatcher.broadcastBytes(info);
        } else {
            lastCmd.setStatus(PacketStatus.NotSend);
        }
    }
}
