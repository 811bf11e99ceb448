/*
 * Reads the backup and live record lists in one batch and reports once both answers are handled.
 */
package app.peq.stage;

import app.peq.PeqManager;

/**
 * Starts a reset: reads the backup record list, NV item 0xF27A, and the record list, NV item
 * 0xF278 (each 0x0A00 [key LE][max LE] -> 0x5B [length LE][list]), into PeqData's backup and
 * record list bytes, then reports onLoadBackupPeqSubContent, whose owner picks the record to reset.
 */
public class StopStage extends BasePeqStage {
    public StopStage(PeqManager peqManager) {
        super(peqManager);
    }

    @Override
    protected void buildRequest() {
        // The order matters: onResponse tells the answers apart only by index, 0 for this read and
        // 1 for the next.
        nvRead(NV_BACKUP);
        nvRead(NV_RECORDS);
    }

    @Override
    protected boolean onResponse(int i, byte[] data) {
        if (i == 0) {
            peqData.setRawSettingBytes(data);
        } else {
            peqData.setRecordListBytes(data);
            // Reported only on the second answer; because answers go to the reads in send order,
            // the backup list was stored just before, unless its answer failed.
            stateTracker.backupLoaded();
        }
        return true;
    }
}
