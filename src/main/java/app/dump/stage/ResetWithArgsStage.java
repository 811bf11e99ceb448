/*
 * Sends a reset command carrying a fixed two-byte argument; like ResetStage it expects no reply
 * and files the command under the same tag, "StageReset".
 */
package app.dump.stage;

import app.dump.DumpManager;
import app.test.stage.BaseStage;
import app.core.link.host.packet.Command;

public class ResetWithArgsStage extends BaseStage {
    public ResetWithArgsStage(DumpManager dumpManager) {
        super(dumpManager);
        this.tag = "StageReset";
        this.raceId = 4353;
        this.raceType = 92;
        this.expectResponse = false;
    }

    @Override
    public void send() {
        // The argument bytes are constant; the constructor takes none.
        final byte[] payload = new byte[]{0x19, 0x00};
        Command command = new Command(raceType, raceId, payload);
        PacketQueue.offer(command);
        commandMap.put(tag, command);
    }
}
