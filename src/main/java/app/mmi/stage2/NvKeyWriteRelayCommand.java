package app.mmi.stage2;

import app.core.link.host.packet.Command;
import app.lorvevel.mmi.MmiManager;

/**
 * Same full-key write, but the command is wrapped by toRelayCommand before it is queued.
 */
public class NvKeyWriteRelayCommand extends NvKeyWriteCommand {

    public NvKeyWriteRelayCommand(MmiManager manager, int keyId, byte[] data, int option) {
        super(manager, keyId, data);
        // Must follow super so the relay ids replace those from setKeyData. Option is set here
        // because the three-argument super constructor skips it.
        initDefaults();
        this.option = option;
    }

    @Override
    protected void sendCommand(Command command) {
        Command relayCommand = toRelayCommand(command);
        packetQueue.offer(relayCommand);
        pendingCommands.put(TAG, relayCommand);
    }

    void initDefaults() {
        this.commandId = 3329;
        this.commandGroup = 93;
        this.relayCommandId = 2561;
        this.relayPacketType = 91;

        this.relay = true;
    }
}
