package app.core.mmi.stage;

import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.mmi.MmiListenerMgr;
import app.mmi.stage.MmiStage;
import app.sdk.core.callback.MmiHostCallback;

/**
 * Reads the share mode: 0x0901 [0C 00], module 12 as in the share-mode notify. The reply is
 * [6-7] module 12, [8] status, [9] mode; on status 0 the mode goes to notifySharedModeStatus.
 */
public class QueryStage extends MmiStage {
    public QueryStage(MmiHostCallback manager) {
        super(manager);
        commandId = 0x0901;
        packetType = 0x5B;
    }

    @Override
    protected void buildRequest() {
        sendPacket(new Command((byte) 0x5A, commandId, HexUtils.shortToBytes((short) 12)));
    }

    @Override
    protected void onResponse(int id, byte[] frame, byte status, int type) {
        logger.d(stageName, "resp packet: " + HexUtils.toHexString(frame));
        Command cmd = commandMap.get(stageName);
        // A failure is left to the manager's retry and stop, which report it.
        if (status != 0 || frame.length < 10) {
            cmd.setStatus(PacketStatus.NotSend);
            return;
        }
        cmd.setStatus(PacketStatus.Success);
        MmiListenerMgr.getInstance().notifySharedModeStatus(frame[9]);
    }
}
