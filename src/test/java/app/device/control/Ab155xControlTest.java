package app.device.control;

import com.lorvevel.sdk.api.utils.ChipType;

/**
 * The device-control jobs of the Ab155x family (chip name "AB1552") through DeviceControlManager.
 */
public class Ab155xControlTest extends DeviceControlJobs {
    @Override
    String chipName() {
        return "AB1552";
    }

    @Override
    ChipType chipType() {
        return ChipType.AB155x;
    }
}
