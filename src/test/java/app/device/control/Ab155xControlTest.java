/*
 * Runs the shared DeviceControlJobs against a StandInEarbud reporting AB1552 and expecting
 * ChipType.AB155x, and adds one check of the ANC status push.
 */
package app.device.control;

import static org.junit.Assert.assertTrue;

import com.lorvevel.sdk.api.utils.ChipType;
import com.lorvevel.sdk.api.utils.LorvevelNotifyModuleId;

import org.junit.Test;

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

    @Test
    public void ancStatusPushCarriesTheAnc4Gain() {
        // the earbud reports its ANC filter now ANC4 (device filter 4)
        String push = ancPushAfterAnc4Set(() -> ((DeviceControl) control).onIntPair(LorvevelNotifyModuleId.NOTIFY_ANC_STATUS.getValue(), 4));
        // The report enters through DeviceControl.onIntPair with the ANC status module id and
        // value 4. The push must carry filter 4 and the gain of -3 that was set first.
        assertTrue(push, push.startsWith("changed 状态获取成功 [{filter=4, gain=-3.0"));
    }
}
