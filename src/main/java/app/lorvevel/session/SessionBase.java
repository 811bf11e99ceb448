/*
 * Writes whatever list PeqData holds at the moment the request is built, so that list must be set
 * before the stage starts.
 */
package app.lorvevel.session;

import app.peq.PeqManager;
import app.peq.stage.BasePeqStage;

/**
 * Saves the EQ record list (the list PeqData.getRecordBytes gives) as NV item 0xF278 with the NV
 * write 0x0A01 [key LE][list] -> 0x5B [status]: on the device, or, with isDefault set
 * (DefaultSession), on the partner through the 0x0D01 relay.
 */
public class SessionBase extends BasePeqStage {
    protected boolean isDefault = false;

    public SessionBase(PeqManager peqManager) {
        super(peqManager);
    }

    @Override
    protected void buildRequest() {
        // Set here rather than in the constructor, so an isDefault that a subclass assigns after
        // super() still takes effect.
        relay = isDefault;
        nvWrite(NV_RECORDS, peqData.getRecordBytes());
    }
}
