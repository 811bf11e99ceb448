/*
 * Fetches the EQ record list in one NV read and stores the raw bytes in PeqData without parsing
 * them.
 */
package app.peq.stage;

import app.peq.PeqManager;

/**
 * Reads the EQ record list, NV item 0xF278 (0x0A00 [78 F2][max LE] -> 0x5B [length LE][list]):
 * [count LE16], then each record [length LE16, in 4-byte words after this field][2 bytes]
 * [NV key LE16][rest]. It becomes PeqData's record list bytes.
 */
public class ReadGroupStage extends BasePeqStage {
    public ReadGroupStage(PeqManager peqManager) {
        super(peqManager);
    }

    @Override
    protected void buildRequest() {
        nvRead(NV_RECORDS);
    }

    @Override
    protected boolean onResponse(int i, byte[] data) {
        // Every item, even an empty one, is accepted; the stage errs only on an answer frame
        // shorter than 8 bytes.
        peqData.setRecordListBytes(data);
        return true;
    }
}
