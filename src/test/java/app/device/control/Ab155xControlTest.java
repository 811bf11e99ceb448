package app.device.control;

import static org.junit.Assert.assertTrue;

import com.lorvevel.sdk.api.message.LorvevelAncSettings;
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
        LorvevelAncSettings anc = new LorvevelAncSettings();
        anc.setFilter(4);
        anc.setGain(-3);
        control.setAncSetting(anc, false, answers);
        answers.next();
        ControlLink pushed = new ControlLink();
        BaseDeviceControl base = (BaseDeviceControl) control;
        base.registerGlobalListener(pushed);
        try {
            // the earbud reports its ANC filter now ANC4 (device filter 4)
            ((DeviceControl) control).onIntPair(LorvevelNotifyModuleId.NOTIFY_ANC_STATUS.getValue(), 4);
            String push = pushed.next();
            assertTrue(push, push.startsWith("changed 状态获取成功 [{filter=4, gain=-3.0"));
        } finally {
            base.unregisterGlobalListener(pushed);
        }
    }
}
