/*
 * Writes PeqData's UI-ext bytes to the slot's UI-ext item in one NV write.
 */
package app.peq.stage;

import app.peq.PeqManager;

/**
 * Saves PeqData's UI-ext bytes (PeqUiExtData.getBytes) as the UI-ext blob of custom slot n =
 * PeqData.getNvOffset(), NV item 0xF284 + n: 0x0A01 [key LE][blob] -> 0x5B [status].
 */
public class SaveDeviceUiExtStage extends BasePeqStage {
    public SaveDeviceUiExtStage(PeqManager peqManager) {
        super(peqManager);
    }

    @Override
    protected void buildRequest() {
        // Slot 1 writes key 0xF285; if the bytes are null, nvWrite sends the key alone.
        nvWrite(NV_UI_EXT + peqData.getNvOffset(), peqData.getUiExtDataBytes());
    }
}
