package app.mmi.stage2;

import app.core.link.host.packet.Command;
import app.lorvevel.mmi.MmiManager;

/**
 * Does the same reclaim, but the command is wrapped by toRelayCommand. The inner id and packet
 * type go in relayCommandId and relayPacketType.
 */
public class NvKeyReclaimRelayCommand extends NvKeyReclaimCommand {

    public NvKeyReclaimRelayCommand(MmiManager manager, short keyId) {
        super(manager, keyId);
        // Must run after super so that these ids replace the ones setKeyId wrote.
        initDefaults();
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
        this.relayCommandId = 2563;
        this.relayPacketType = 91;

        this.relay = true;
    }
}
