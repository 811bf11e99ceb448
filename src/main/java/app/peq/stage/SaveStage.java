/*
 * Sends the single-command header that precedes each save, choosing the command from the target
 * fixed at construction.
 */
package app.peq.stage;

import app.bytes.HexUtils;
import app.peq.PeqManager;

/**
 * The device-side save header. For SaveAudioPath it is the whole save: the NV item 0xF27B (audio
 * path) gets the coefficient key of the custom slot being saved, 0x0A01 [7B F2][key LE16] -> 0x5B
 * [status]. For the other targets it reclaims NV room for the item the next stage writes, 0x0A03
 * [size LE16] -> 0x5B [status].
 */
public class SaveStage extends BasePeqStage {
    public enum SaveTarget {
        SavePeqPath,
        SaveCoef,
        SaveAudioPath,
        SaveUiData,
        SaveUiExtData
    }

    private final SaveTarget target;

    public SaveStage(PeqManager peqManager, SaveTarget target) {
        super(peqManager);
        this.target = target;
    }

    @Override
    protected void buildRequest() {
        if (target == SaveTarget.SaveAudioPath) {
            // For slot 1 this stores 0xF27D, the coefficient key, in the audio path item.
            nvWrite(NV_AUDIO_PATH, HexUtils.shortToBytes((short) (NV_COEF + peqData.getGroupIndex())));
            return;
        }
        // The size comes from the same PeqData bytes the following save stage writes, so those
        // bytes must be final before this stage starts. A missing item reclaims 0 bytes. For
        // example, a 12-byte UI-ext blob sends 0x0A03 [0C 00].
        byte[] item = target == SaveTarget.SavePeqPath ? peqData.getRecordBytes()
                : target == SaveTarget.SaveCoef ? peqData.coefPayload
                : target == SaveTarget.SaveUiData ? peqData.getUiDataBytes() : peqData.getUiExtDataBytes();
        send(NV_RECLAIM, HexUtils.shortToBytes((short) (item == null ? 0 : item.length)));
    }
}
