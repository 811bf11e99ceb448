/*
 * Sends a 16-bit value on id 0xa09. It broadcasts the reply status, tagged agent or partner by
 * relay, before using that status to decide the outcome. Status zero completes the stage and
 * resets retries; any other status marks the command NotSend and leaves the stage open. The relay
 * subclass reuses this handler.
 */
package app.mmi.stage2;

import app.lorvevel.mmi.MmiManager;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.device.DeviceRole2;
import app.bytes.HexUtils;

public class ReloadNvStage extends BaseStage {
    /**
     * Protected, so the relay subclass reads it when it builds its wrapped request.
     */
    protected short value;
    public ReloadNvStage(MmiManager mgr, short value) {
        super(mgr);
        stageName = "MmiStageReloadNv";
        this.value = value;
        commandId = 0xa09;
        packetType = 0x5b;
    }

    @Override
    public void buildRequest() {
        byte[] data = HexUtils.shortToBytes(value);
        Command cmd = new Command((byte)0x5a, commandId, data);
        packetQueue.offer(cmd);
        commandMap.put(stageName, cmd);
    }

    @Override
    public void onResponse(int commandId, byte[] packet, byte statusId, int status) {
        logger.d(stageName, "MmiStageReloadNv " + (relay?"Relay":"") + " resp status: " + statusId);
        Command lastCmd = commandMap.get(stageName);
        eventDispatcher.broadcastFlagChanged((relay?DeviceRole2.PARTNER:DeviceRole2.AGENT).getId(), statusId);
        if(statusId == 0) {
            lastCmd.setStatus(PacketStatus.Success);
            this.completed = true;
            this.retryCount = 0;
        } else {
            lastCmd.setStatus(PacketStatus.NotSend);
        }
    }
}
