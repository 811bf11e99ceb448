/*
 * Runs the FotaControlJobs tests for AB1568 and checks that applyNewFirmware returns true after a
 * finished transfer and is followed by STATUS_SUCCEED.
 */
package app.device.control;

import static org.junit.Assert.assertTrue;

import com.lorvevel.sdk.api.utils.FotaStatus;

import org.junit.Test;

/**
 * Firmware update of the Ab1568 family (chip name "AB1568") through DeviceControlManager.
 */
public class Ab1568FotaTest extends FotaControlJobs {
    @Override
    String chipName() {
        return "AB1568";
    }

    @Test
    public void applyReportsTheCommitSent() throws Exception {
        assertTrue(fota.startDataTransfer(single("A-2.2"), this));
        awaitStatus(FotaStatus.STATUS_REBOOT);
        // Called only after STATUS_REBOOT has been heard, with 30 as its argument.
        assertTrue(fota.applyNewFirmware(30));
        awaitStatus(FotaStatus.STATUS_SUCCEED);
    }
}
