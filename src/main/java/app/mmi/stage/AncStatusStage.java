/*
 * Asks the device for the status of module 0x05 under command 0x0901 and passes the reported mode
 * and gain to notifyAncStatus. Before touching the queued request, onResponse requires the right
 * command id, a zero byte 8 and module id 0x05 in bytes 6-7. It then marks the request Success and
 * completes the stage only when source is zero.
 */
package app.mmi.stage;

import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.listener.MmiManager;

public class AncStatusStage extends MmiStage {

    public AncStatusStage(MmiManager mmiManager) {
        super(mmiManager);
        commandId = 0x0901;
        packetType = 0x5B;
    }

    @Override
    public void buildRequest() {
        byte[] params = HexUtils.shortToBytes((short) 0x05);
        Command request = new Command((byte) 0x5A, commandId, params);
        packetQueue.offer(request);
        commandMap.put(stageName, request);
    }

    @Override
    public void onResponse(int packetId, byte[] packetBytes, byte source, int len) {
        logger.d(stageName,"MmiStageGetAncStatus resp packet: " + HexUtils.toHexString(packetBytes));
        if(packetId != this.commandId) return;
        if(packetBytes[8]!=0) return;
        short m_id = HexUtils.bytesToShortBE(packetBytes[7], packetBytes[6]);
        logger.d(stageName, "module id = " + m_id);
        if(m_id!=0x05) return;
        Command resp = commandMap.get(stageName);
        int status = source;
        if (status != 0) {
            resp.setStatus(PacketStatus.NotSend);
        }
        else {
            resp.setStatus(PacketStatus.Success);
            completed = true;
            retryCount = 0;
        }
        // The mode and gain are reported even when source is nonzero. A 12-byte reply carries the
        // gain in bytes 10-11; any other length reports a gain of 100.
        byte anc_mode = packetBytes[9];
        if(packetBytes.length == 12) {
            short gain = HexUtils.bytesToShortBE(packetBytes[11], packetBytes[10]);
            listenerMgr.notifyAncStatus(anc_mode, gain);
        }
        else {
            listenerMgr.notifyAncStatus(anc_mode, (short)100);
        }
    }
}
