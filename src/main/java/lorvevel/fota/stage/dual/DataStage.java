/*
 * Reads the agent's FOTA state and passes it to the callback as both hex and a number. The value
 * this step writes is only logged beside it.
 */
package lorvevel.fota.stage.dual;

import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.device.DeviceRole2;
import lorvevel.fota.RaceFotaManager;
import lorvevel.fota.stage.StageGroup;

import java.util.Arrays;

/**
 * Reports how far the agent got: its FOTA state read back, as fota.command.QueryState (0x1C04
 * [01 FF]), goes to the listeners; the state this step of the flow writes is logged beside it.
 */
public class DataStage extends StageGroup {
    /**
     * Used only in the log line.
     */
    private final int state;

    public DataStage(RaceFotaManager manager, int state) {
        super(manager);
        this.state = state;
        stageType = 0x1C04;
    }

    @Override
    protected void prepare() {
        add(DeviceRole2.AGENT, new Command((byte) 0x5A, 0x1C04, new byte[]{1, (byte) 0xFF}));
    }

    @Override
    protected Command answered(byte[] frame, DeviceRole2 via) {
        if (status == 0 && frame.length >= 11) {
            // The state comes low byte first at bytes 9 and 10. Swapping the bytes when
            // reassembling turns 11 03 into 0x0311.
            byte[] read = Arrays.copyOfRange(frame, 9, 11);
            mLogger.d("DataStage", String.format("state %04X, this step writes %04X", HexUtils.bytesToIntBE(read[1], read[0]), state));
            // The hex form is built from the bytes in the order they were received.
            callback.notifyState(DeviceRole2.AGENT.getId(), HexUtils.toHexString(read), HexUtils.bytesToIntBE(read[1], read[0]));
        }
        return super.answered(frame, via);
    }
}
