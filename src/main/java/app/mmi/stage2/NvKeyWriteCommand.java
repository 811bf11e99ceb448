/*
 * Writes a full NV key by queuing an NvKeyWriteFullKeyCommand built from the key id and data.
 * setKeyData sets the command id, packet type and two-way flag. sendPacket queues the command and
 * records it in commandMap under stageName. onResponse looks up that entry to set its status, so
 * buildRequest must run before the reply arrives. buildRequest and onResponse also raise and lower
 * the host's response timeout around the write.
 */
package app.mmi.stage2;

import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.sdk.base.packet.command.nvkey.NvKeyWriteFullKeyCommand;
import app.sdk.core.callback.MmiHostCallback;

public class NvKeyWriteCommand extends BaseStage {

    private int keyId;

    private byte[] keyData;

    public NvKeyWriteCommand(MmiHostCallback manager, int keyId, byte[] data) {
        super(manager);
        // In this constructor priority keeps the default set by BaseStage.
        setKeyData(keyId, data);
    }

    public NvKeyWriteCommand(MmiHostCallback manager, int keyId, byte[] data, int option) {
        super(manager);
        setKeyData(keyId, data);
        this.priority = option;
    }

    @Override
    public void buildRequest() {
        Command cmd = new NvKeyWriteFullKeyCommand(keyId, keyData);
        sendPacket(cmd);
        // A full-key write allows a 5000 ms response timeout. onResponse restores the manager's
        // default 2000 ms whatever the status is.
        mmiHost.setRspTimeout(5000);
    }


    @Override
    public void onResponse(int commandId, byte[] payload, byte status, int pktType) {
        logger.d(stageName, "RACE_NVKEY_WRITEFULLKEY resp status: " + (int) status);

        Command command = commandMap.get(stageName);
        // Any non-zero status is recorded as NotSend. completed and resultCode are not changed.
        command.setStatus(status == 0 ? PacketStatus.Success : PacketStatus.NotSend);
        mmiHost.setRspTimeout(2000);
    }

    /**
     * The relay subclass calls this through the constructor first and then overwrites commandId
     * and packetType in initDefaults, so that order has to stay.
     */
    void setKeyData(int keyId, byte[] data) {
        this.commandId = 2561;
        this.packetType = 91;
        this.keyId = keyId;
        this.keyData = data;
        this.twoWay = true;
    }

    /**
     * An override point. The relay subclass wraps the command before it is queued.
     */
    protected void sendPacket(Command command) {
        packetQueue.offer(command);
        commandMap.put(stageName, command);
    }

}
