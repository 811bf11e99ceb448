package app.mmi.stage2;

import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.bytes.HexUtils;
import app.lorvevel.mmi.MmiManager;

/**
 * Sends the key id as a two-byte payload. The reply sets the status of the command stored in
 * pendingCommands under TAG.
 */
public class NvKeyReclaimCommand extends BaseStage {

    private short keyId;

    public NvKeyReclaimCommand(MmiManager manager, short keyId) {
        super(manager);
        setKeyId(keyId);
    }

    @Override
    public void buildCommand() {
        byte[] payload = HexUtils.shortToBytes(keyId);
        Command cmd = new Command((byte) 90, 2563);
        cmd.setPayload(payload);
        sendCommand(cmd);
    }

    @Override
    public void handleResponse(int commandId, byte[] payload, byte status, int pktType) {
        logger.d(TAG, "RACE_NVKEY_RECLAIM resp status: " + (int) status);
        Command command = pendingCommands.get(TAG);
        // Only status 0 counts as success. Any other status marks the command NotSend and leaves
        // errorCode unchanged.
        if (status == 0) {
            command.setStatus(PacketStatus.Success);
            errorCode = 0;
        } else {
            command.setStatus(PacketStatus.NotSend);
        }
    }

    /**
     * The constructor calls this. The relay subclass then overwrites commandId and commandGroup,
     * so the order matters.
     */
    void setKeyId(short keyId) {
        this.commandId = 2563;
        this.commandGroup = 91;
        this.keyId = keyId;
        this.expectsResponse = true;
    }

    protected void sendCommand(Command command) {
        packetQueue.offer(command);
        pendingCommands.put(TAG, command);
    }
}
