/*
 * Sends a reset command with no payload, using raceType 92 as the command type; it expects no
 * reply, so it has no onResponse and only records the command under tag.
 */
package app.dump.stage;

import app.dump.DumpManager;
import app.test.stage.BaseStage;
import app.core.link.host.packet.Command;

public class ResetStage extends BaseStage {

    public ResetStage(DumpManager dumpManager) {
        super(dumpManager);
        this.tag = "StageReset";
        this.raceId = 7173;
        this.raceType = 92;
        this.expectResponse = false;
    }

    @Override
    public void send() {
        Command command = new Command(raceType, raceId);
        PacketQueue.offer(command);
        commandMap.put(tag, command);
    }
}
