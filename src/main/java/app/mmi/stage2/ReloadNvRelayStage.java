package app.mmi.stage2;

import app.lorvevel.mmi.MmiManager;
import app.bytes.HexUtils;
import app.core.link.host.packet.Command;

public class ReloadNvRelayStage extends ReloadNvStage {
    public ReloadNvRelayStage(MmiManager mgr, short value) {
        super(mgr, value);
        stageName = "MmiStageReloadNvRelay";
        this.value = value;
        commandId = RELAY_ID;
        packetType = 0x5d;
        relayPacketId = 0xa09;
        relayPacketType = 0x5b;
        relay = true;
    }

    @Override
    public void buildRequest() {
        byte[] data = HexUtils.shortToBytes(value);
        // The inner command uses relayPacketId 0xa09, the parent's direct id, while commandId holds
        // the relay id 0xd01.
        Command cmd = new Command((byte)0x5a, relayPacketId, data);
        cmd = wrapRelay(cmd);
        packetQueue.offer(cmd);
        commandMap.put(stageName, cmd);
    }
}
