/*
 * Sends the same read request as GetVaIndexStage, wrapped for relay. The outer command uses
 * RELAY_ID and type 0x5d, and the inner one uses id 0x0a00 with type 0x5b. Setting relay makes the
 * inherited reply handler report for the partner role.
 */
package app.mmi.stage2;

import app.sdk.core.callback.MmiHostCallback;
import app.bytes.HexUtils;
import app.core.link.host.packet.Command;

public class GetVaIndexRelayStage extends GetVaIndexStage {
    public GetVaIndexRelayStage(MmiHostCallback mgr) {
        super(mgr);
        commandId = RELAY_ID;
        packetType = 0x5d;
        relayPacketId = 0x0a00;
        relayPacketType = 0x5b;
        relay = true;
    }

    @Override
    public void buildRequest() {
        // Builds the same four-byte params as the parent and then passes the inner command to
        // wrapRelay.
        byte[] keyid = HexUtils.shortToBytes((short)0xf2ea);
        byte[] lgth = HexUtils.shortToBytes((short)0x64);
        byte[] params = new byte[] {keyid[0], keyid[1], lgth[0], lgth[1]};
        Command cmd = new Command((byte)0x5a, 0x0a00, params);
        cmd = this.wrapRelay(cmd);
        packetQueue.offer(cmd);
        commandMap.put(stageName, cmd);
    }

}
