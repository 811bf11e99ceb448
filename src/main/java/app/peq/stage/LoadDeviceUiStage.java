/*
 * Loads a custom slot's UI blob with one NV read and hands the parsed curve to the state tracker.
 */
package app.peq.stage;

import app.peq.PeqManager;
import app.peq.model.PeqBandSet;

/**
 * Reads the UI blob of custom slot n = PeqData.getPeqIndex(), NV item 0xF280 + n (0x0A00 [key LE]
 * [max LE] -> 0x5B [length LE][blob]), into PeqData's UI bytes, and reports the curve it holds
 * (null if none) through onLoadPeqUiData. The buffer given at queue time is replaced, not filled.
 */
public class LoadDeviceUiStage extends BasePeqStage {
    public LoadDeviceUiStage(PeqManager peqManager, byte[] uiData) {
        super(peqManager);
    }

    @Override
    protected void buildRequest() {
        // The slot is looked up each time start runs, so a retry reads the index current at that
        // moment.
        nvRead(NV_UI + peqData.getPeqIndex());
    }

    @Override
    protected boolean onResponse(int i, byte[] data) {
        // The bytes are stored before the report, so PeqData already holds them when uiDataLoaded
        // runs.
        peqData.setUiDataBytes(data);
        stateTracker.uiDataLoaded(PeqBandSet.fromUiBytes(data));
        return true;
    }
}
