/*
 * Sends one 0x1C06 command with a fixed count of 1, the 0xFF target and the two bytes of state,
 * filed under the task name.
 */
package fota.command;

import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.fota.model.ChipCommand;
import app.fota.task.FotaTask;
import lorvevel.fota2.FotaManager;

/**
 * Writes the bud's FOTA state (0x0211 / 0x0311 image ready, 0x0222 / 0x0322 file system ready):
 * 0x1C06 [count 1][0xFF, the bud itself][state LE16] -> 0x5D [status].
 */
public class AgentSizeSetCmd extends FotaTask {
    private final int state;

    public AgentSizeSetCmd(FotaManager session, int state) {
        super(session);
        this.taskName = "13_WriteState";
        this.expectedSeq = 0x1c06;
        this.cmdRespType = 0x5d;
        this.command = ChipCommand.WriteState;
        this.state = state;
    }

    @Override
    public void prepare() {
        // The int is cast to short, so only its low 16 bits are sent; 0x0322 stays 0x0322.
        byte[] value = HexUtils.shortToBytes((short) state);
        Command packet = new Command((byte) 0x5a, 0x1c06, new byte[]{1, (byte) 0xFF, value[0], value[1]});
        this.cmdQueue.offer(packet);
        this.cmdMap.put(this.taskName, packet);
    }
}
