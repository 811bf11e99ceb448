/*
 * Selects a record by index with one command and mirrors that index into PeqData.
 */
package app.peq.stage;

import app.peq.PeqManager;

/**
 * Selects the running record with 0x0F01 [1-based index u8] -> 0x5B [status]; the device keeps
 * the index as NV item 0xF279. On success it is PeqData.peqStatus.
 */
public class SetGroupIndexStage extends BasePeqStage {
    private final byte groupIndex;

    public SetGroupIndexStage(PeqManager peqManager, byte groupIndex) {
        super(peqManager);
        this.groupIndex = groupIndex;
    }

    @Override
    protected void buildRequest() {
        // The index is sent as given, with no range check.
        send(PEQ_SELECT, new byte[]{groupIndex});
    }

    @Override
    protected boolean onResponse(int i, byte[] data) {
        // Taken from the requested index, not from the answer, and set only after status 0, since
        // onResponse is not called otherwise.
        peqData.peqStatus = groupIndex;
        return true;
    }
}
