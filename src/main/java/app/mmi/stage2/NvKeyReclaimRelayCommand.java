package app.mmi.stage2;

import app.core.link.host.packet.Command;
import app.sdk.core.callback.MmiHostCallback;

/**
 * Does the same reclaim, but the command is wrapped by wrapRelay. The inner id and packet
 * type go in relayPacketId and relayPacketType.
 */
public class NvKeyReclaimRelayCommand extends NvKeyReclaimCommand {

    public NvKeyReclaimRelayCommand(MmiHostCallback manager, short keyId) {
        super(manager, keyId);
        // Must run after super so that these ids replace the ones setKeyId wrote.
        initDefaults();
    }

    public NvKeyReclaimRelayCommand(MmiHostCallback manager, short keyId, int priority) {
        this(manager, keyId);
        this.priority = priority;
    }

    @Override
    protected void sendPacket(Command command) {
        Command relayCommand = wrapRelay(command);
        packetQueue.offer(relayCommand);
        commandMap.put(stageName, relayCommand);
    }

    void initDefaults() {
        this.commandId = RELAY_ID;
        this.packetType = 93;
        this.relayPacketId = 2563;
        this.relayPacketType = 91;

        this.relay = true;
    }
}
