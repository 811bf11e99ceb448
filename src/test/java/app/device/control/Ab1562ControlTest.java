package app.device.control;

import com.lorvevel.sdk.api.utils.ChipType;

/**
 * The device-control jobs of the Ab1562 family (chip name "AB1562") through DeviceControlManager.
 */
public class Ab1562ControlTest extends DeviceControlJobs {
    @Override
    String chipName() {
        return "AB1562";
    }

    @Override
    ChipType chipType() {
        return ChipType.AB1562;
    }
}
