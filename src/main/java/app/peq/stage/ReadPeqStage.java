/*
 * Reads the running record index in one NV read.
 */
package app.peq.stage;

import app.peq.PeqManager;

/**
 * Reads the running record's 1-based index, NV item 0xF279 (0x0A00 [79 F2][max LE] -> 0x5B
 * [length LE][index]), into PeqData.peqStatus; 0 when the item is empty.
 */
public class ReadPeqStage extends BasePeqStage {
    public ReadPeqStage(PeqManager peqManager) {
        super(peqManager);
    }

    @Override
    protected void buildRequest() {
        nvRead(NV_RUNNING);
    }

    @Override
    protected boolean onResponse(int i, byte[] data) {
        // Only the first byte is used; an empty item gives 0, which no 1-based index takes, so it
        // cannot be mistaken for a real record.
        peqData.peqStatus = data.length > 0 ? data[0] : 0;
        return true;
    }
}
