package app.device.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvevel.sdk.api.utils.ChipType;

import org.junit.Test;

/**
 * The device jobs of the AB1568 family (chip name "AB1568") through DeviceControlManager, and its
 * own: auto power-off, touch and share mode.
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
    public void autoPowerOff() {
        control.setAutoPowerOffStatus(20, answers);
        assertEquals("changed 状态获取成功 20", answers.next());
        assertEquals(1200, earbud.bud(0).autoPowerOffSeconds);
        control.getAutoPowerOffStatus(answers);
        assertEquals("read 状态获取成功 20", answers.next());
    }

    @Test
    public void touch() {
        control.setTouchStatus(0, answers);
        assertEquals("changed 状态获取成功 0", answers.next());
        assertEquals(0, earbud.bud(0).touch);
        control.getTouchStatus(answers);
        assertEquals("read 状态获取成功 0", answers.next());
    }

    @Test
    public void unknownTouchValueFailsItsFlow() {
        control.setTouchStatus(7, answers);
        String answer = answers.next();
        assertTrue(answer, answer.startsWith("changed 获取状态失败"));
    }

    @Test
    public void shareMode() {
        control.setShareMode((byte) 1, answers);
        assertEquals("changed 状态获取成功 {shareMode=0, state=STATE_SET_SUCCESS}", answers.next());
        assertEquals(1, earbud.bud(0).shareMode);
        control.getShareModeState(answers);
        assertEquals("read 状态获取成功 {shareMode=1}", answers.next());
    }
}
