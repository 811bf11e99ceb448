/*
 * Writes the prepared coefficient payload to the selected slot's coefficient item in one NV write.
 */
package app.peq.stage;

import app.peq.PeqManager;

/**
 * Saves PeqData.coefPayload ([block count LE16][00 00][block per rate...]) as the coefficients of
 * custom slot n = PeqData.getGroupIndex(), NV item 0xF27C + n: 0x0A01 [key LE][payload] -> 0x5B
 * [status].
 */
public class SaveDeviceCoefStage extends BasePeqStage {
    public SaveDeviceCoefStage(PeqManager peqManager) {
        super(peqManager);
    }

    @Override
    protected void buildRequest() {
        // Slot 2 writes key 0xF27E; coefPayload is read when start runs, so it must be set before
        // the stage runs.
        nvWrite(NV_COEF + peqData.getGroupIndex(), peqData.coefPayload);
    }
}
