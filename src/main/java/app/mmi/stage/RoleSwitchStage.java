/*
 * Sends command 0x0CD7 with no parameters and records the outcome from the response's source byte:
 * zero marks the request Success, anything else NotSend. The request is stored and fetched under
 * the literal key "MmiStageRoleSwitch" rather than stageName, so both methods must keep using the
 * same string.
 */
package app.mmi.stage;

import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.listener.MmiManager;

public class RoleSwitchStage extends MmiStage {
    public RoleSwitchStage(MmiManager mmiManager) {
        super(mmiManager);

        commandId = 0x0CD7;
    }

    @Override
    public void buildRequest() {
        Command request = new Command((byte) 0x5A, commandId, null);
        packetQueue.offer(request);
        commandMap.put("MmiStageRoleSwitch", request);
    }

    @Override
    public void onResponse(int packetId, byte[] packetBytes, byte source, int len) {
        int status = source;
        logger.d("MmiStageRoleSwitch", "resp status: " + status);

        Command request = commandMap.get("MmiStageRoleSwitch");
        request.setStatus(source == 0 ? PacketStatus.Success
                                  : PacketStatus.NotSend);
    }
}
