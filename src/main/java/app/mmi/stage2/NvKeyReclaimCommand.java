package app.mmi.stage2;

import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.bytes.HexUtils;
import app.sdk.core.callback.MmiHostCallback;

/**
 * Sends the key id as a two-byte payload. The reply sets the status of the command stored in
 * commandMap under stageName.
 */
public class NvKeyReclaimCommand extends BaseStage {

    private short keyId;

    public NvKeyReclaimCommand(MmiHostCallback manager, short keyId) {
        super(manager);
        setKeyId(keyId);
    }

    @Override
    public void buildRequest() {
        byte[] payload = HexUtils.shortToBytes(keyId);
        Command cmd = new Command((byte) 90, 2563);
        cmd.setPayload(payload);
        sendPacket(cmd);
    }

    @Override
    public void onResponse(int commandId, byte[] payload, byte status, int pktType) {
        logger.d(stageName, "RACE_NVKEY_RECLAIM resp status: " + (int) status);
        Command command = commandMap.get(stageName);
        // Only status 0 counts as success. Any other status marks the command NotSend and leaves
        // resultCode unchanged.
        if (status == 0) {
            command.setStatus(PacketStatus.Success);
            resultCode = 0;
        } else {
            command.setStatus(PacketStatus.NotSend);
        }
    }

    /**
     * The constructor calls this. The relay subclass then overwrites commandId and packetType,
     * so the order matters.
     */
    void setKeyId(short keyId) {
        this.commandId = 2563;
        this.packetType = 91;
        this.keyId = keyId;
        this.twoWay = true;
    }

    protected void sendPacket(Command command) {
        packetQueue.offer(command);
        commandMap.put(stageName, command);
    }
}
