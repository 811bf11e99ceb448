/*
 * Test helper shared by the control, FOTA and PEQ tests. connect pairs a StandInEarbud,
 * initialises the DeviceControlManager singleton and connects over SPP, then blocks until state
 * 1012 is reported and no flow is running or queued. As a LorvevelDeviceListener, it turns each
 * onRead or onChanged into a line of text added to answers, and next waits for and removes the
 * oldest line. states is static, so every instance shares it, and connect clears it each time.
 */
package app.device.control;

import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.ConnectionUUID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.lorvevel.utapp.sdk.ShowAnswer;

import earbud.StandInEarbud;
import earbud.TestLink;

/**
 * Test helper: connects DeviceControlManager over SPP to a paired stand-in earbud (the chip family
 * follows the chip name the earbud reports), and records what comes back at a listener.
 */
final class ControlLink implements LorvevelDeviceListener {
    /**
     * The standard Serial Port Profile UUID.
     */
    static final ConnectionUUID SPP = new ConnectionUUID(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    /**
     * The connection states the connector reported.
     */
    static final List<Integer> states = new CopyOnWriteArrayList<>();
    /**
     * Every answer, as "read|changed status content".
     */
    final List<String> answers = new CopyOnWriteArrayList<>();

    /**
     * Pairs an earbud reporting chipName, connects, and waits until the chip is identified and the
     * flows queued on connecting have run.
     */
    static StandInEarbud connect(String address, String chipName) {
        StandInEarbud earbud = StandInEarbud.pair(address);
        earbud.setChipName(chipName);
        DeviceControlManager dcm = DeviceControlManager.getInstance();
        dcm.init(RuntimeEnvironment.getApplication());
        // Cleared before the listener is registered, so states left from an earlier test cannot
        // end the wait below.
        states.clear();
        dcm.getConnector().registerConnectionListener(states::add);
        LorvevelDevice device = new LorvevelDevice();
        device.setTargetAddr(address);
        device.setPreferredProtocol(ConnectionProtocol.PROTOCOL_SPP);
        dcm.getConnector().connectWithUuid(device, SPP);
        // Waiting for 1012 alone is not enough: the flows queued on connecting must also finish
        // before a test sends anything, or its request would queue behind them.
        TestLink.waitFor(() -> states.contains(1012) && DeviceControlManager.runningFlow == null
                && DeviceControlManager.flowQueue.isEmpty());
        return earbud;
    }

    @Override
    public void onChanged(LorvevelStatusCode statusCode, LorvevelBaseMsg msg) {
        // A null message is passed to ShowAnswer.text as null rather than dereferenced.
        answers.add("changed " + statusCode + " " + ShowAnswer.text(msg == null ? null : msg.getMsgContent()));
    }

    @Override
    public void onRead(LorvevelStatusCode statusCode, LorvevelBaseMsg msg) {
        answers.add("read " + statusCode + " " + ShowAnswer.text(msg == null ? null : msg.getMsgContent()));
    }

    /**
     * Waits for the next answer and takes it.
     */
    String next() {
        TestLink.waitFor(() -> !answers.isEmpty());
        // an answer may come before the manager has closed the stage that gave it
        TestLink.waitFor(() -> DeviceControlManager.runningFlow == null && DeviceControlManager.flowQueue.isEmpty());
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Removes from the front, so answers are taken in the order they arrived.
        return answers.remove(0);
    }
}
