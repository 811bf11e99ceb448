package app.device.control;

/**
 * Firmware update of the Ab1562 family (chip name "AB1562") through DeviceControlManager.
 */
public class Ab1562FotaTest extends FotaControlJobs {
    @Override
    String chipName() {
        return "AB1562";
    }
}
