/*
 * Queues one erase per chunk that is neither ready nor blank, keyed by the chunk address. It
 * matches each echoed answer back to its command by the address inside the echo.
 */
package lorvevel.fota.stage.dual;

import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.device.DeviceRole2;
import lorvevel.fota.RaceFotaManager;
import lorvevel.fota.stage.StageGroup;

import java.util.Arrays;

/**
 * Erases the agent's flash under each chunk that is neither ready nor blank, as
 * fota.command.EraseFlashPartition (0x0404 [count]([id][role][address LE4][length LE4]), echoed back).
 */
public class EraseGroup extends StageGroup {

    public EraseGroup(RaceFotaManager manager) {
        super(manager);
        stageType = 0x0404;
    }

    @Override
    protected void prepare() {
        for (Chunk chunk : chunks) {
            // If every chunk is ready or blank, no command is queued at all.
            if (!chunk.ready && !chunk.blank) {
                // The chunk's address and length are appended to the agent's partition entry.
                add(Integer.toString(chunk.address), new Command((byte) 0x5A, 0x0404,
                        partitionList(DeviceRole2.AGENT, 2, range(chunk.address, chunk.data.length))), false);
            }
        }
    }

    @Override
    protected Command answered(byte[] frame, DeviceRole2 via) {
        // The echo carries the address little-endian at bytes 10 to 13. A frame shorter than 14
        // bytes matches nothing.
        return frame.length < 14 ? null : mCommandPool.get(Integer.toString(HexUtils.bytesToIntLE(Arrays.copyOfRange(frame, 10, 14))));
    }
}
