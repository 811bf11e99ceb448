/*
 * Writes PeqData's UI bytes to the slot's UI item in one NV write.
 */
package app.peq.stage;

import app.peq.PeqManager;

/**
 * Saves PeqData's UI bytes (PeqBandSet.getUiBytes) as the UI blob of custom slot n =
 * PeqData.getPeqIndex(), NV item 0xF280 + n: 0x0A01 [key LE][blob] -> 0x5B [status].
 */
public class SaveDeviceUiStage extends BasePeqStage {
    public SaveDeviceUiStage(PeqManager peqManager) {
        super(peqManager);
    }

    @Override
    protected void buildRequest() {
        // Slot 3 writes key 0xF283; if the bytes are null, nvWrite sends the key alone.
        nvWrite(NV_UI + peqData.getPeqIndex(), peqData.getUiDataBytes());
    }
}
