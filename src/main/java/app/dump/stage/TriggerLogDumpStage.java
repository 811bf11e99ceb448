/*
 * Asks the device to start a log dump with an empty payload and records the command under
 * stageName for onResponse to mark.
 */
package app.dump.stage;

import app.dump.DumpManager;
import app.test.stage.BaseStage;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;

public class TriggerLogDumpStage extends BaseStage {

    String stageName = "StageTriggerLogDump";

    public TriggerLogDumpStage(DumpManager dumpManager) {
        super(dumpManager);
        this.raceId = 7683;
        raceType = 91;
        this.critical = true;
    }

    @Override
    public void send() {
        Command command = new Command((byte) 90, raceId);
        PacketQueue.offer(command);
        commandMap.put(stageName, command);
    }

    @Override
    public void onResponse(int id, byte[] cmd, byte s, int v) {
        Logger.d(stageName, "RACE_TRIGGER_LOG_DUMP resp status: " + s);
        Command command = commandMap.get(stageName);
        PacketStatus status;

        // Only the status byte is checked and no data is read from cmd; the listener hears only of
        // failures, and a success just marks the command.
        if (s == 0) {
            status = PacketStatus.Success;
        } else {
            listener.onStageError(stageName, "status error: " + s);
            status = PacketStatus.Error;
        }
        command.setStatus(status);
    }
}
