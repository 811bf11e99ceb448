/*
 * Sends a gain on id 0x0e06 as 0, 0x0f, the gain's two bytes and a mode byte of 1. From the
 * matching reply it broadcasts the gain the device echoes, then marks the command from the reply
 * status. It does not set completed or reset retryCount.
 */
package app.mmi.stage2;

import app.lorvevel.mmi.MmiManager;
import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;

public class SetPassThruGainStage extends BaseStage {
    short gain = 0;
    private byte mode = 1;
    public SetPassThruGainStage(MmiManager mgr, short gain) {
        super(mgr);
        this.gain = gain;
        commandId = 0x0e06;
        packetType = 0x5b;
    }

    @Override
    public void buildRequest() {
        // For example, a gain of 0x0100 gives 00 0f, then the two bytes from shortToBytes, then
        // 01.
        byte[] buffer = new byte[5];
        buffer[0] = 0;
        buffer[1] = (byte)0x0f;
        byte[] buf = HexUtils.shortToBytes(gain);
        System.arraycopy(buf, 0, buffer, 2, 2);
        buffer[4] = mode;
        Command cmd = new Command((byte)0x5a, commandId, buffer);
        packetQueue.offer(cmd);
        commandMap.put(stageName, cmd);
    }

    @Override
    public void onResponse(int commandId, byte[] packet, byte statusId, int status) {
        logger.d(stageName, "MmiStageSetAncPassThruGain resp packet: " + HexUtils.toHexString(packet));
        // Replies sharing id 0x0e06 are filtered: the reply must hold the gain echo (10 bytes),
        // byte 6 must be 0 and byte 7 must be 0x0f.
        if(commandId != this.commandId) {
            return;
        }
        if (packet.length < 10 || packet[6] != 0) {
            return;
        }
        if (packet[7] != 0x0f) {
            return;
        }
        // This local shadows the field, so the broadcast value is the echo at bytes 8 and 9 low
        // byte first, not the requested gain.
        short gain = HexUtils.bytesToShortBE(packet[9], packet[8]);
        eventDispatcher.broadcastCode(gain);
        Command lastCmd = commandMap.get(stageName);
        lastCmd.setStatus(statusId == 0? PacketStatus.Success:PacketStatus.NotSend);
    }
}
