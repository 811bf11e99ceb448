package app.mmi.stage2;

import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.sdk.base.packet.command.nvkey.NvKeyWriteFullKeyCommand;
import app.lorvevel.mmi.MmiManager;

/**
 * Writes a whole NV key in one command.
 */
public class NvKeyWriteCommand extends BaseStage {

    private int keyId;

    private byte[] keyData;

    public NvKeyWriteCommand(MmiManager manager, int keyId, byte[] data) {
        super(manager);
        setKeyData(keyId, data);
    }

    public NvKeyWriteCommand(MmiManager manager, int keyId, byte[] data, int option) {
        super(manager);
        setKeyData(keyId, data);
        // The three-argument constructor leaves option untouched.
        this.option = option;
    }

    @Override
    public void buildCommand() {
        Command cmd = new NvKeyWriteFullKeyCommand(keyId, keyData);
        sendCommand(cmd);
        // A full-key write allows a 5000 ms response timeout. handleResponse restores 1000 ms
        // whatever the status is.
        manager.setRspTimeout(5000);
    }


    @Override
    public void handleResponse(int commandId, byte[] payload, byte status, int pktType) {
        logger.d(TAG, "RACE_NVKEY_WRITEFULLKEY resp status: " + (int) status);

        Command command = pendingCommands.get(TAG);
        command.setStatus(status == 0 ? PacketStatus.Success : PacketStatus.NotSend);
        manager.setRspTimeout(1000);
    }

    /**
     * Both constructors call this, and the relay subclass overwrites the ids afterwards.
     */
    void setKeyData(int keyId, byte[] data) {
        this.commandId = 2561;
        this.commandGroup = 91;
        this.keyId = keyId;
        this.keyData = data;
        this.expectsResponse = true;
    }

    protected void sendCommand(Command command) {
        packetQueue.offer(command);
        pendingCommands.put(TAG, command);
    }

}
