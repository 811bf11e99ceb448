/*
 * Builds one real-time coefficient command from a map of per-rate blocks.
 */
package app.peq.stage;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import app.bytes.HexUtils;
import app.peq.PeqManager;
import app.peq.constant.SamplingRate;
import app.peq.model.PeqCoefBlock;

/**
 * Pushes coefficients for use at once, without saving them: 0x0F00 [block count LE16][00 00]
 * [block per rate...] (the layout of the saved coefficient item) -> 0x5B [status].
 */
public class UpdateCoefStage extends BasePeqStage {
    private final Map<SamplingRate, PeqCoefBlock> coefBlocks;

    public UpdateCoefStage(PeqManager peqManager, Map<SamplingRate, PeqCoefBlock> coefBlocks) {
        super(peqManager);
        this.coefBlocks = coefBlocks;
    }

    @Override
    protected void buildRequest() {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        // The count is the map's size narrowed to 16 bits; with two rates the payload starts 02 00
        // 00 00, followed by the two blocks.
        payload.writeBytes(HexUtils.shortToBytes((short) coefBlocks.size()));
        payload.writeBytes(new byte[]{0, 0});
        // Blocks follow the map's iteration order, so a caller needing a fixed rate order must
        // pass a map that keeps one.
        for (PeqCoefBlock block : coefBlocks.values()) {
            payload.writeBytes(block.getBytes());
        }
        send(PEQ_REALTIME, payload.toByteArray());
    }
}
