/*
 * Forwards a raw frame supplied by the caller. The constructor takes the id and the channel from
 * the frame header and keeps the payload, and buildRequest sends them out as they are. The first
 * reply with the same id completes the stage and is broadcast whole as raw data.
 */
package app.mmi.stage2;

import app.sdk.core.callback.MmiHostCallback;
import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;

public class CommonStage extends BaseStage {
    private byte[] data;
    private byte channel;

    /**
     * data is a raw frame: byte 1 is the sent channel, bytes 4-5 the id low byte first, payload
     * from 6; the channel argument only sets packetType.
     */
    public CommonStage(MmiHostCallback mgr, byte[] data, byte channel) {
        super(mgr);
        // For example, data[4] = 0x06 and data[5] = 0x0e give id 0x0e06.
        commandId = HexUtils.bytesToShortBE(data[5], data[4]);
        this.channel = data[1];
        packetType = channel;
        // A six-byte frame gives an empty payload, and a shorter one makes the size negative so
        // the allocation throws.
        this.data = new byte[data.length - 6];
        System.arraycopy(data, 6, this.data, 0, this.data.length);
    }

    @Override
    public void buildRequest() {
        Command cmd = new Command(channel, commandId, data);
        packetQueue.offer(cmd);
        commandMap.put(stageName, cmd);
    }

    @Override
    public void onResponse(int commandId, byte[] packet, byte statusId, int status) {
        logger.d(stageName, "MmiStageCommon resp: " + HexUtils.toHexString(packet));
        // Replies for other ids are only logged above; they leave the stage and the command
        // untouched.
        if(this.commandId != commandId) {
            return;
        }
        Command lastCmd = commandMap.get(stageName);
        lastCmd.setStatus(PacketStatus.Success);
        this.completed = true;
        this.retryCount = 0;
        eventDispatcher.broadcastRawData(packet);
    }
}
