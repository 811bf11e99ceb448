package app.device.control;

/**
 * Firmware update of the Ab1568 family (chip name "AB1568") through DeviceControlManager.
 */
public class Ab1568FotaTest extends FotaControlJobs {
    @Override
    String chipName() {
        return "AB1568";
    }
}
