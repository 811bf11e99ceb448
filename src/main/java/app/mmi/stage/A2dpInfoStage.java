/*
 * Queries the device with command 0x0CCF and hands the reply to an AacInfo parser, whose result is
 * logged through the listener manager. buildRequest queues one Command and records it in
 * commandMap under stageName. onResponse later looks up that same entry to mark it successful, so
 * buildRequest must run first.
 */
package app.mmi.stage;

import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.listener.MmiManager;
import app.bluetooth.codec.info.AacInfo;

public class A2dpInfoStage extends MmiStage {

    public A2dpInfoStage(MmiManager mmiManager) {
        super(mmiManager);
        stageName = "MmiStageGetA2dpInfo";
        commandId = 0x0CCF;
        packetType = 0x5B;
    }

    @Override
    public void buildRequest() {
        Command packet = new Command((byte) 0x5A, 0x0CCF);

        packetQueue.offer(packet);
        commandMap.put(stageName, packet);
    }

    @Override
    public void onResponse(int packetId, byte[] packetBytes, byte source, int len) {
        logger.d(stageName,"resp packet: " + HexUtils.toHexString(packetBytes));
        // Replies for other command ids are ignored. The stage then stays incomplete and its retry
        // count is untouched.
        if (packetId != 0x0CCF) {
            return;
        }
        retryCount = 0;
        completed = true;
        Command request = commandMap.get(stageName);
        request.setStatus(PacketStatus.Success);
        AacInfo aacInfo = new AacInfo(packetBytes);
        listenerMgr.logAacInfo(aacInfo);
    }
}
