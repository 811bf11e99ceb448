/*
 * Reads a connected device's chip name and device type. Each request becomes a ControlFlow queued
 * on DeviceControlManager, and the manager sends it through a LorvevelCommonMgr when it calls
 * executeFlow. Every manager callback builds a LorvevelBaseMsg and goes through updateResult.
 * updateResult takes the shared DeviceControlManager lock, hands the message to the flow that is
 * running on a new thread, then asks the manager to run the next flow. Answers carry no request
 * reference, so each one is matched to DeviceControlManager.runningFlow at the moment it arrives.
 */
package app.device.control;

import com.lorvevel.libcommon.LorvevelCommonListener;
import com.lorvevel.libcommon.LorvevelCommonMgr;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.DeviceType;

import app.ble.link.ConnectionConfig;
import app.ble.link.GattConfig;
import app.ble.link.SppConfig;
import app.host.HostConnection;

import java.util.concurrent.TimeUnit;

public class CommonControl extends BaseDeviceControl implements DeviceIdentityControl {

    String logTag = "LorvevelCommonControl";

    Connector connector;
    LorvevelDevice device;
    String address;
    LorvevelCommonMgr commonMgr;
    HostConnection connectionSession;
    /**
     * Registered on commonMgr in the constructor under logTag; every callback here except
     * OnRespSuccess ends in updateResult, which also advances the flow queue.
     */
    LorvevelCommonListener commonListener = new LorvevelCommonListener() {
        // Empty, so a plain success response neither reaches a listener nor moves the flow queue
        // on.
        @Override
        public void OnRespSuccess(String s) {
        }

        // The second byte, b1, becomes the message content, and the status is always 状态获取成功.
        @Override
        public void onNotifyAvailableDstId(byte b, byte b1) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.可用的夏令时ID);
            msg.setMsgContent(b1);
            updateResult(LorvevelStatusCode.状态获取成功, msg);
        }

        @Override
        public void onNotifyReadChipName(boolean b, String chipName) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.获取芯片配置);
            msg.setMsgContent(chipName);
            // A false flag from the manager becomes 获取状态失败, with the chip name still attached to
            // the message.
            updateResult(b ? LorvevelStatusCode.状态获取成功 : LorvevelStatusCode.获取状态失败, msg);
        }

        @Override
        public void onNotifyReadDeviceType(byte devType) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.设备类型);
            // Only 0x00 maps to HEADSET; every other byte, such as 0x01 or 0xFF, is reported as
            // EARBUDS.
            if (devType == 0x00) {
                msg.setMsgContent(DeviceType.HEADSET);
            } else {
                msg.setMsgContent(DeviceType.EARBUDS);
            }
            updateResult(LorvevelStatusCode.状态获取成功, msg);
        }

        // A timeout carries no message id, so the id is borrowed from the running flow; with no
        // running flow the message has no id, and updateResult then dispatches nothing.
        @Override
        public void onResponseTimeout() {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            ControlFlow flow = DeviceControlManager.runningFlow;
            if (flow != null) {
                msg.setMessageId(flow.getMessageId());
            }
            updateResult(LorvevelStatusCode.链接超时, msg);
        }

        // Like a timeout, a stop is reported against the running flow, here with the status
        // 获取状态失败.
        @Override
        public void onStopped(String command) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            ControlFlow flow = DeviceControlManager.runningFlow;
            if (flow != null) {
                msg.setMessageId(flow.getMessageId());
            }
            updateResult(LorvevelStatusCode.获取状态失败, msg);
        }
    };

    /**
     * The connector must already hold the target device, because its address is read at once; the
     * host session for that address is looked up in the connector's BluetoothLinker.
     */
    public CommonControl(Connector connector) {
        this.connector = connector;
        this.device = connector.getDevice();
        address = device.getTargetAddr();
        connectionSession = this.connector.getConnectionHub().getHost(address);

        ConnectionConfig config;
        // BLE devices get a GATT config and any other preferred protocol gets an SPP config, the
        // same choice Connector.connect makes for the device.
        if (device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE) {
            config = new GattConfig(device.getTargetAddr());
        } else {
            config = new SppConfig(device.getTargetAddr());
        }

        commonMgr = new LorvevelCommonMgr(address, connectionSession, config);
        commonMgr.addListener(logTag, commonListener);
        commonMgr.setMgrStopWhenFail(true);
    }

    public LorvevelDevice getDevice() {
        return device;
    }

    /**
     * Only queues the request; the read is sent when the manager later runs the flow through
     * executeFlow, and the answer arrives in onNotifyReadChipName.
     */
    @Override
    public void readChipName(LorvevelDeviceListener listener) {
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.GET_CHIP_NAME, LorvevelMessageID.获取芯片配置, listener);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    @Override
    public void readDeviceType(LorvevelDeviceListener listener) {
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.GET_DEVICE_TYPE, LorvevelMessageID.设备类型, listener);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    @Override
    boolean executeFlow(final ControlFlow flow) {
        logger.d(logTag, "execFlow");
        boolean isCommandFound = true;
        switch (flow.getCommand()) {
            case GET_CHIP_NAME:
                doGetChipName(flow);
                break;
            case GET_DEVICE_TYPE:
                doGetDeviceType(flow);
                break;
            default:
                isCommandFound = false;
                break;
        }
        return isCommandFound;
    }

    void doGetChipName(ControlFlow flow) {
        logger.d(logTag, "doGetChipName-begin");

        // Returns before the device answers; the chip name comes back through commonListener, not
        // from this call.
        commonMgr.readChipName();

        logger.d(logTag, "doGetChipName-end");
    }

    void doGetDeviceType(ControlFlow flow) {
        logger.d(logTag, "doGetDeviceType-begin");

        commonMgr.getDeviceType();

        logger.d(logTag, "doGetDeviceType-end");
    }

    /**
     * Each result is delivered on its own new thread, so listener code runs outside the lock held
     * by updateResult; exceptions thrown by listeners are logged and never reach the caller.
     */
    private void dispatchRead(final ControlFlow flow, final LorvevelStatusCode status, final LorvevelBaseMsg result) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    switch (flow.getCommand()) {
                        case GET_CHIP_NAME:
                        case GET_DEVICE_TYPE:
                            // The global read notification goes out before the flow's own listener
                            // is called.
                            notifyGlobalRead(status, result);
                            logger.d(logTag, "updateOnRead: " + flow.getCommand());
                            flow.getListener().onRead(status, result);
                            break;
                    }
                } catch (Exception ex) {
                    logger.e(ex);
                }
            }
        });
        thread.start();
    }

    /**
     * Pairs an answer with DeviceControlManager.runningFlow under the shared lock, then starts the
     * next queued flow.
     */
    private void updateResult(LorvevelStatusCode status, LorvevelBaseMsg result) {

        logger.d(logTag, "updateResult");

        try {
            // An immediate tryLock is tried first, then a wait of up to 3000 ms; if both fail, the
            // result is not dispatched, but the finally block and runNextFlow still run.
            if (DeviceControlManager.lock.tryLock() || DeviceControlManager.lock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                if (DeviceControlManager.runningFlow != null) {
                    dispatchRead(DeviceControlManager.runningFlow, status, result);
                }
            }
        } catch (Exception ex) {
            logger.e(ex);
        } finally {
            // Unlocking only when the lock is held avoids IllegalMonitorStateException when
            // neither tryLock call succeeded.
            if (DeviceControlManager.lock.isHeldByCurrentThread()) DeviceControlManager.lock.unlock();
        }

        // Runs after the lock is released and even when nothing was dispatched, so an answer with
        // no matching flow does not stall the queue.
        DeviceControlManager.getInstance().runNextFlow();
    }

    public LorvevelCommonMgr getCommonMgr() {
        return commonMgr;
    }
}
