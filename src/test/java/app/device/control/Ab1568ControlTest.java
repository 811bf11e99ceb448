/*
 * Runs the shared DeviceControlJobs for AB1568 and checks three settings as set-then-read round
 * trips: auto power-off time, touch, and share mode.
 */
package app.device.control;

import static org.junit.Assert.assertEquals;

import com.lorvevel.sdk.api.utils.ChipType;

import org.junit.Test;

/**
 * The device-control jobs of the Ab1568 family (chip name "AB1568") through DeviceControlManager,
 * with the settings only this family offers.
 */
public class Ab1568ControlTest extends DeviceControlJobs {
    @Override
    String chipName() {
        return "AB1568";
    }

    @Override
    ChipType chipType() {
        return ChipType.AB1568;
    }

    @Test
    public void autoPowerOffTimeIsSet() {
        control.getAutoPowerOffStatus(answers);
        // The earbud starts at 10, so reading 30 afterwards shows that the set took effect.
        assertEquals("read 状态获取成功 10", answers.next());
        control.setAutoPowerOffStatus(30, answers);
        assertEquals("changed 状态获取成功 30", answers.next());
        control.getAutoPowerOffStatus(answers);
        assertEquals("read 状态获取成功 30", answers.next());
    }

    @Test
    public void touchIsTurnedOff() {
        control.setTouchStatus(0, answers);
        assertEquals("changed 状态获取成功 0", answers.next());
        control.getTouchStatus(answers);
        assertEquals("read 状态获取成功 0", answers.next());
    }

    @Test
    public void shareModeIsSet() {
        control.getShareModeState(answers);
        assertEquals("read 状态获取成功 {shareMode=0}", answers.next());
        control.setShareMode((byte) 1, answers);
        // The change answer still reports shareMode=0 with STATE_SET_SUCCESS, and only the read
        // that follows shows 1.
        assertEquals("changed 状态获取成功 {shareMode=0, state=STATE_SET_SUCCESS}", answers.next());
        control.getShareModeState(answers);
        assertEquals("read 状态获取成功 {shareMode=1}", answers.next());
    }
}
