/*
 * Runs the shared DeviceControlJobs for AB1562 and adds two checks that reach into
 * LorvevelDeviceControlImpl: a pass-through gain stage given a reply without a gain echo, and an
 * ANC status push.
 */
package app.device.control;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvevel.sdk.api.utils.ChipType;
import com.lorvevel.sdk.api.utils.LorvevelNotifyModuleId;

import org.junit.Test;

import app.mmi.stage2.SetPassThruGainStage;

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

    @Test
    public void bareStatusReplyFailsThePassThroughGainSet() {
        // a bare status reply to 0x0E06, [05 5B 03 00 06 0E][status 0], holds no gain echo
        SetPassThruGainStage stage = new SetPassThruGainStage(((LorvevelDeviceControlImpl) control).mmiManager, (short) 450);
        // The request for gain 450 is built before the reply is handed in, in the order a live
        // exchange has. The reply is given as command 0x0E06 with 0x5B as the last argument.
        stage.buildRequest();
        stage.handleResp(0x0E06, new byte[]{0x05, 0x5B, 0x03, 0x00, 0x06, 0x0E, 0x00}, 0x5B);
        // A status byte of 0 with nothing after it must not count as success for this stage.
        assertFalse(stage.isRespStatusSuccess());
    }

    @Test
    public void ancStatusPushCarriesTheAnc4Gain() {
        // the earbud reports its ANC filter now ANC4 (device filter 4)
        String push = ancPushAfterAnc4Set(() -> ((LorvevelDeviceControlImpl) control).flowEventListener.onModuleStatus(LorvevelNotifyModuleId.NOTIFY_ANC_STATUS.getValue(), 4));
        // Here the report enters through flowEventListener.onModuleStatus rather than onIntPair,
        // yet the expected push is the same.
        assertTrue(push, push.startsWith("changed 状态获取成功 [{filter=4, gain=-3.0"));
    }
}
