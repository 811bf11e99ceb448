/*
 * Shared base for the module get and set stages. A subclass supplies the command id, the payload
 * and the minimum reply length. buildRequest sends them as a 0x5A command, and onResponse checks
 * the reply before handing it to the subclass's onSuccess.
 */
package app.core.mmi.stage;

import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.mmi.stage.MmiStage;
import app.sdk.core.callback.MmiHostCallback;

/**
 * A read (0x0901 [module LE16]) or set (0x0900 [module LE16][value]) of one of the earbud's
 * module settings. The reply is [6-7] module, [8] status, then a read's value; a status other than
 * 0, or a reply shorter than the stage needs, is left to the manager's retry and stop, which
 * report it.
 */
abstract class ModuleStage extends MmiStage {
    private final byte[] payload;
    /**
     * The minimum reply length in bytes. The set stages pass 0, which accepts a reply of any
     * length.
     */
    private final int replyLength;

    ModuleStage(MmiHostCallback manager, int commandId, byte[] payload, int replyLength) {
        super(manager);
        this.commandId = commandId;
        packetType = 0x5B;
        this.payload = payload;
        this.replyLength = replyLength;
    }

    @Override
    protected void buildRequest() {
        // The payload is sent as built by the subclass, with no module id added here.
        sendPacket(new Command((byte) 0x5A, commandId, payload));
    }

    @Override
    protected void onResponse(int id, byte[] frame, byte status, int type) {
        logger.d(stageName, "resp packet: " + HexUtils.toHexString(frame));
        Command cmd = commandMap.get(stageName);
        // Both checks must pass. A non-zero status fails even when the reply is long enough.
        if (status != 0 || frame.length < replyLength) {
            // NotSend rather than Error leaves the command eligible to be sent again.
            cmd.setStatus(PacketStatus.NotSend);
            return;
        }
        // Success is recorded before onSuccess runs, so an exception in the subclass handler does
        // not undo it.
        cmd.setStatus(PacketStatus.Success);
        onSuccess(frame, status);
    }

    /**
     * The reply with status 0.
     */
    abstract void onSuccess(byte[] frame, byte status);
}
