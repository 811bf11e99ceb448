/*
 * Changes only how the full-key write is sent: the id and packet type are replaced by the relay
 * ones, and the original values move into the relayPacket fields.
 */
package app.mmi.stage2;

import app.core.link.host.packet.Command;
import app.sdk.core.callback.MmiHostCallback;

/**
 * Same full-key write, but the command is wrapped by wrapRelay before it is queued.
 */
public class NvKeyWriteRelayCommand extends NvKeyWriteCommand {

    public NvKeyWriteRelayCommand(MmiHostCallback manager, int keyId, byte[] data, int option) {
        // The three-argument constructor is used so that priority is set once, after initDefaults
        // has run.
        super(manager, keyId, data);
        initDefaults();
        this.priority = option;
    }

    @Override
    protected void sendPacket(Command command) {
        Command relayCommand = wrapRelay(command);
        packetQueue.offer(relayCommand);
        commandMap.put(stageName, relayCommand);
    }

    /**
     * Must run after setKeyData, because it overwrites the commandId and packetType that
     * setKeyData set.
     */
    void initDefaults() {
        this.commandId = RELAY_ID;
        this.packetType = 93;
        this.relayPacketId = 2561;
        this.relayPacketType = 91;

        this.relay = true;
    }
}
