/*
 * Requests id 0xCCF with no payload and turns the reply into a CodecInfo that is broadcast to
 * listeners. Only a reply on 0xCCF completes the stage, resets retries and marks the stored
 * command Success. The reply status byte is not checked.
 */
package app.mmi.stage2;

import app.a2dp.CodecInfo;
import app.lorvevel.mmi.MmiManager;
import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;

public class GetA2dpInfoStage extends BaseStage {
    public GetA2dpInfoStage(MmiManager mgr) {
        super(mgr);
        stageName = "MmiStageGetA2dpInfo";
        commandId = 0xCCF;
        packetType = 0x5b;
    }

    @Override
    public void buildRequest() {
        // The id is written as a literal rather than through commandId; both hold 0xCCF.
        Command cmd = new Command((byte)0x5a, 0xCCF);
        packetQueue.offer(cmd);
        commandMap.put(stageName, cmd);
    }

    @Override
    public void onResponse(int commandId, byte[] packet, byte statusId, int status) {
        logger.d(stageName, "resp packet: " + HexUtils.toHexString(packet));
        if (commandId != 0xCCF) {
            return;
        }
        Command lastCmd;
        this.retryCount = 0;
        this.completed = true;
        lastCmd = commandMap.get(stageName);
        lastCmd.setStatus(PacketStatus.Success);
        eventDispatcher.broadcastInfoObject(new CodecInfo(packet));
    }
}
