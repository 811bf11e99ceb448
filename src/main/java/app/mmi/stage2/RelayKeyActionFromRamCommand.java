/*
 * Runs the same key-action read on the partner side by wrapping the command in a relay packet.
 * Setting relay makes the inherited code choose the partner role and use the relay mapping.
 */
package app.mmi.stage2;

import app.core.link.host.packet.Command;
import app.lorvevel.mmi.MmiManager;

public class RelayKeyActionFromRamCommand extends KeyActionFromRamCommand {

    public RelayKeyActionFromRamCommand(MmiManager manager){
        super(manager);
        this.commandId = RELAY_ID;
        this.packetType = 93;
        this.relayPacketId = 2571;
        this.relayPacketType = 93;


        this.relay = true;
    }

    @Override
    public void buildRequest() {
        // Builds the same command as the parent and wraps it, so the stored entry is the relay
        // wrapper and not the inner command.
        Command command = wrapRelay(new Command((byte) 90, 2571));
        packetQueue.offer(command);
        commandMap.put(stageName, command);
    }
}
