package app.mmi.stage2;

import app.lorvevel.mmi.MmiManager;
import app.bytes.HexUtils;
import app.core.link.host.packet.Command;

/**
 * Sends the same key read as its parent, wrapped for relay; the inherited handler parses replies
 * under the partner role.
 */
public class GetVaIndexRelayStage extends GetVaIndexStage {
    public GetVaIndexRelayStage(MmiManager mgr) {
        super(mgr);
        commandId = 0xd01;
        peerType = 0x5d;
        relayId = 0x0a00;
        relayType = 0x5b;
        relay = true;
    }

    @Override
    public void sendCommand() {
        byte[] keyid = HexUtils.shortToBytes((short)0xf2ea);
        byte[] lgth = HexUtils.shortToBytes((short)0x64);
        byte[] params = new byte[] {keyid[0], keyid[1], lgth[0], lgth[1]};
        // The inner command keeps id 0x0a00, while commandId holds the relay id 0xd01.
        Command cmd = new Command((byte)0x5a, 0x0a00, params);
        cmd = this.wrapRelay(cmd);
        packetQueue.offer(cmd);
        commandMap.put(stageName, cmd);
    }

}
