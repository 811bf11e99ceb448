/*
 * Runs every FotaControlJobs update test against an earbud reporting AB1552.
 */
package app.device.control;

/**
 * Firmware update of the Ab155x family (chip name "AB1552") through DeviceControlManager.
 */
public class Ab155xFotaTest extends FotaControlJobs {
    @Override
    String chipName() {
        return "AB1552";
    }
}
