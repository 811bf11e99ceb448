/*
 * Loads a custom slot's UI-ext blob with one NV read, stores it in PeqData and optionally reports
 * it.
 */
package app.peq.stage;

import app.peq.PeqManager;

/**
 * Reads the UI-ext blob of custom slot n = PeqData.getNvOffset(), NV item 0xF284 + n (0x0A00
 * [key LE][max LE] -> 0x5B [length LE][blob]), into PeqData's UI-ext bytes, and unless told not to
 * reports what it holds (null if nothing) through onLoadPeqUiExtData. The buffer given at queue
 * time is replaced, not filled.
 */
public class ReadDeviceUiStage extends BasePeqStage {
    /**
     * Fixed per instance, so a retry reports the same way the first run did.
     */
    private final boolean report;

    public ReadDeviceUiStage(PeqManager peqManager, byte[] uiExtData) {
        this(peqManager, uiExtData, true);
    }

    public ReadDeviceUiStage(PeqManager peqManager, byte[] uiExtData, boolean report) {
        super(peqManager);
        this.report = report;
    }

    @Override
    protected void buildRequest() {
        nvRead(NV_UI_EXT + peqData.getNvOffset());
    }

    @Override
    protected boolean onResponse(int i, byte[] data) {
        // Stored even when report is false, so a silent read still refreshes PeqData;
        // createUiExtData then builds the report from these stored bytes.
        peqData.setUiExtDataBytes(data);
        if (report) {
            stateTracker.uiExtDataLoaded(peqData.createUiExtData());
        }
        return true;
    }
}
