/*
 * Reloads the NV item nvId on the partner: the 0x0A09 request built as in ReloadNvStage is wrapped
 * by wrapRelay and sent under RELAY_ID. Setting relay makes the inherited onResponse report the
 * reload status for the PARTNER role.
 */
package app.mmi.stage;

import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.sdk.core.callback.MmiHostCallback;

public class ReloadNvRelayStage extends ReloadNvStage {

    public ReloadNvRelayStage(MmiHostCallback mmiManager, short nvId) {
        super(mmiManager, nvId);
        stageName = "MmiStageReloadNvRelay";
        this.nvId = nvId;
        commandId = RELAY_ID;
        packetType = 0x5D;
        relayPacketId = 0x0A09;
        relayPacketType = 0x5B;
        relay = true;
    }

    @Override
    public void buildRequest() {
        byte[] params = HexUtils.shortToBytes(nvId);
        Command request = new Command((byte) 0x5A, relayPacketId,
                                      params);
        request = wrapRelay(request);

        packetQueue.offer(request);
        commandMap.put(stageName, request);
    }
}
