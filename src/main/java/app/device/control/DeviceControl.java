/*
 * Drives one earbud pair over an MMI command queue. Each public API call packs its arguments into
 * a ControlFlow and hands it to the shared DeviceControlManager queue, which later calls
 * executeFlow to run it. The do-methods queue MMI requests on mmiManager. The device's replies
 * come back through the MmiListener callbacks, which gather partial data into the agent and
 * partner device objects, ancSettings and the CodecRecord lists before calling postResult, which
 * dispatches the result and always starts the next flow. Unsolicited notifications bypass the
 * queue and are pushed to global listeners through updateGlobalResult. Flags learned from earlier
 * replies, chiefly isPartnerExisting and isAgentRight, decide which reply completes a flow and how
 * left and right are mapped.
 */
package app.device.control;

import app.host.HostConnection;
import app.ble.link.ConnectionConfig;
import app.ble.link.GattConfig;
import app.ble.link.SppConfig;
import app.bytes.HexUtils;
import app.bytes.gesture.GestureInfo;
import app.device.DeviceRole2;
import app.listener.MmiListener;
import app.listener.MmiManager;
import app.bluetooth.codec.info.AacInfo;
import app.bluetooth.codec.info.CodecConfig;
import app.bluetooth.codec.info.CodecRecord;
import app.bluetooth.codec.info.VendorInfo;
import app.mmi.stage2.FindMeStage;
import app.mmi.stage.SetDeviceNameRelayStage;
import app.mmi.stage.SetDeviceNameStage;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAncStatusMsg;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelBatteryInfo;
import com.lorvevel.sdk.api.message.LorvevelCmdSettings;
import com.lorvevel.sdk.api.message.LorvevelDeviceInfoMsg;
import com.lorvevel.sdk.api.message.LorvevelGestureMsg;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;
import com.lorvevel.sdk.api.message.LorvevelMyBudsInfo;
import com.lorvevel.sdk.api.message.LorvevelMyBudsMsg;
import com.lorvevel.sdk.api.message.LorvevelOTAInfo;
import com.lorvevel.sdk.api.message.LorvevelOTAInfoMsg;
import com.lorvevel.sdk.api.message.LorvevelSealingInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelNotifyModuleId;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.AudioChannel;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.DeviceRole;
import com.lorvevel.sdk.api.utils.DeviceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * One instance is both the sender of requests, through the device-control API, and the receiver of
 * their replies, through the MMI listener methods.
 */
public class DeviceControl extends BaseDeviceControl implements LorvevelDeviceControl, MmiListener {

    /**
     * Used both for log lines and as the key under which this instance registers itself with
     * mmiManager.
     */
    protected String logTag = "AB155x设备控制";
    LorvevelLogger logger2 = LorvevelLogger.getInstance();

    /**
     * The find-my-buds channel and behavior last copied from the running flow on a FindMeStage
     * success. Both stay 0 until one arrives, and doGetFindMyBuds reports them as they are.
     */
    volatile int targetChannel = 0;
    volatile int behavior = 0;

    /**
     * isAgentRight is set by onFlagChanged, and isPartnerExisting by onBoolean and
     * updateGlobalResult. They are volatile so a value written on a callback thread is visible to
     * the thread that runs the next flow.
     */
    volatile boolean isAgentRight = false;
    volatile boolean isPartnerExisting = false;

    /**
     * partnerAiReady records that the partner acknowledged a set-AI write while the agent's answer
     * is pending. aiIndex is the value last requested by doSetMultiAiStatus. vaIndex is the
     * agent's index from the last read, which onTriple compares with the partner's.
     */
    volatile boolean partnerAiReady = false;
    volatile int aiIndex = 0;
    volatile int vaIndex = 0;

    /**
     * Result holders: replies write names, firmware, IDs, battery levels and channels onto these
     * two objects, and the device-info and battery results are built from them.
     */
    LorvevelDevice agentDevice;
    LorvevelDevice partnerDevice;

    HostConnection hostConnection;
    /**
     * Working copy of the ANC state shared by the get and set paths. Replies write gains, filter
     * and NV data into it, and the ANC results report this same object.
     */
    LorvevelAncSettings ancSettings;
    String targetAddr;
    ConnectionConfig connectionConfig;

    MmiManager mmiManager;
    Connector connector;

    /**
     * Wiring happens in a fixed order: the agent device supplies the target address, which selects
     * the host connection, and both feed the MmiManager. The partner device starts empty but
     * copies the agent's preferred protocol.
     */
    public DeviceControl(final Connector connector) {
        this.connector = connector;

        agentDevice = this.connector.getDevice();
        targetAddr = agentDevice.getTargetAddr();

        hostConnection = connector.getConnectionHub().getHost(targetAddr);

        partnerDevice = new LorvevelDevice();
        partnerDevice.setPreferredProtocol(agentDevice.getPreferredProtocol());

        ancSettings = new LorvevelAncSettings();

        // GattConfig when the agent prefers BLE, otherwise SppConfig, both built for the agent's
        // target address.
        connectionConfig = (agentDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE) ? new GattConfig(agentDevice.getTargetAddr()) : new SppConfig(agentDevice.getTargetAddr());

        mmiManager = new MmiManager(targetAddr, hostConnection, connectionConfig);
        // Registering this instance routes every MMI reply into the listener callbacks of this
        // class.
        mmiManager.addListener(logTag, this);
        mmiManager.setStopRequested(true);
    }

    //region 消息派发
    private void dispatchCallback(ControlFlow flow, LorvevelStatusCode status, LorvevelBaseMsg result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Commands outside both groups reach no listener at all. A null per-flow
                    // listener still lets the global notification go out.
                    switch (flow.getCommand()) {
                        case GET_DEVICE_INFO:
                        case GET_ANC_SETTINGS:
                        case GET_AUTO_PLAY_PAUSE_STATUS:
                        case GET_AUTO_POWER_OFF_STATUS:
                        case GET_MULTI_AI_STATUS:
                        case GET_FIND_MY_BUDS:
                        case GET_GESTURE_STATUS:
                        case GET_RUNNING_OTA_INFO:
                        case GET_TWS_CONNECT_STATUS:
                        case GET_SEALING_STATUS:
                        case GET_BATTERY_INFO:
                        case GET_SMART_SWITCH_STATUS:
                        case GET_TOUCH_STATUS:
                        case SEND_CUSTOM_CMD:
                        case GET_SDK_VERSION:
                        case GET_SHARE_MODE_STATE:
                            notifyGlobalRead(status, result);
                            logger2.d(logTag, "updateOnRead: " + flow.getCommand());

                            if (flow.getListener() != null) {
                                flow.getListener().onRead(status, result);
                            }
                            break;
                        case SET_DEVICE_NAME:
                        case SET_ANC_SETTINGS:
                        case SET_AUTO_PLAY_PAUSE_STATUS:
                        case SET_AUTO_POWER_OFF_STATUS:
                        case SET_MULTI_AI_STATUS:
                        case SET_FIND_MY_BUDS:
                        case SET_GESTURE_STATUS:
                        case RESET_GESTURE_STATUS:
                        case SYNC_CRC_WITH_DEVICE:
                        case SET_SMART_SWITCH_STATUS:
                        case SET_TOUCH_STATUS:
                        case SET_SHARE_MODE:
                            notifyGlobalChanged(status, result);
                            logger2.d(logTag, "updateOnChanged: " + flow.getCommand());

                            if (flow.getListener() != null) {
                                flow.getListener().onChanged(status, result);
                            }
                            break;
                    }
                } catch (Exception ex) {
                    logger2.e(ex);
                }
            }
        }).start();
    }
    //endregion 消息派发

    // 构造写入NV的ANC设置数据
    private byte[] buildAncPayload() {
        int filter = ancSettings.getAncPassthruFilter();
        double ancGain = ancSettings.getAncGain();
        double passthruGain = ancSettings.getPassthruGain();
        byte[] anc_data = ancSettings.getAncData();

        byte[] ancPayload = new byte[6];

        // Example: a stored 0x10 with filter 3 gives 0x11; a stored 0x11 with filter 0 gives 0x10.
        if (filter != 0x00) {
            ancPayload[0] = (byte) (anc_data[0] | (byte) (1 << 0));
        } else {
            ancPayload[0] = (byte) (anc_data[0] & ~(1 << 0));
        }
        ancPayload[1] = (byte) (filter);

        // The cast truncates toward zero, so a gain of 0.5 becomes 50. A product above 32767 wraps
        // when narrowed to short.
        byte[] gainAnc = HexUtils.shortToBytes((short) (ancGain * 100));
        ancPayload[2] = gainAnc[0];
        ancPayload[3] = gainAnc[1];

        byte[] gainPassthru = HexUtils.shortToBytes((short) (passthruGain * 100));
        ancPayload[4] = gainPassthru[0];
        ancPayload[5] = gainPassthru[1];

        return ancPayload;
    }

    /**
     * Posts the running flow's result and then advances the queue. The lock is tried at once and
     * then for up to 3000 ms more; if it still cannot be taken, nothing is dispatched, but the
     * queue is still advanced, as the other controllers do. Callbacks must call this exactly once
     * per flow, because every call advances to the next flow.
     */
    void postResult(LorvevelStatusCode message, LorvevelBaseMsg info) {
        logger2.d(logTag, "更新结果");

        try {
            // Short-circuit: the timed wait runs only when the immediate attempt fails. An
            // interrupt during the wait lands in the catch, and the finally releases the lock only
            // if this thread holds it.
            if ((DeviceControlManager.lock.tryLock() || DeviceControlManager.lock.tryLock(3000, TimeUnit.MILLISECONDS))
                    && DeviceControlManager.runningFlow != null) {
                dispatchCallback(DeviceControlManager.runningFlow, message, info);
            }
        } catch (Exception ex) {
            logger2.e(ex);
        } finally {
            if (DeviceControlManager.lock.isHeldByCurrentThread()) DeviceControlManager.lock.unlock();
        }

        // Runs outside the lock, even when nothing was dispatched.
        DeviceControlManager.getInstance().runNextFlow();
    }

    /**
     * The flow argument supplies only the message ID. Dispatch goes to
     * DeviceControlManager.runningFlow inside postResult, which is the same flow whenever this is
     * called from that flow's handler.
     */
    void failFlow(ControlFlow flow, String message) {
        LorvevelBaseMsg rsltInfo = new LorvevelBaseMsg();
        rsltInfo.setMessageId(flow.getMessageId());
        rsltInfo.setMsgContent("FAIL: " + message);

        postResult(LorvevelStatusCode.获取状态失败, rsltInfo);
    }

    /**
     * Same shape as failFlow but with status 操作已被取消. The do-methods use it when a precondition
     * such as a present partner is not met, before anything is queued on mmiManager.
     */
    void cancelFlow(ControlFlow flow, String message) {
        LorvevelBaseMsg rsltInfo = new LorvevelBaseMsg();
        rsltInfo.setMessageId(flow.getMessageId());
        rsltInfo.setMsgContent("CANCEL: " + message);

        postResult(LorvevelStatusCode.操作已被取消, rsltInfo);
    }

    //region 耳机执行流程
    @Override
    public void onMessage(String message) {
        if (DeviceControlManager.runningFlow == null) {
            logger2.d(logTag, "运行流程 == 空值");
            return;
        }

        LorvevelBaseMsg rsltShipment = new LorvevelBaseMsg();
        rsltShipment.setMessageId(LorvevelMessageID.工具包信息);
        rsltShipment.setMsgContent(message);

        postResult(LorvevelStatusCode.状态获取成功, rsltShipment);
    }

    @Override
    public void onEnabled(boolean enabled) {
        logger2.d(logTag, "游戏模式状态改变");

        if (DeviceControlManager.runningFlow == null) {
            logger2.d(logTag, "运行流程 == 空值");
            return;
        }

        LorvevelBaseMsg rsltSwitch = new LorvevelBaseMsg();
        rsltSwitch.setMessageId(LorvevelMessageID.智能开关);
        rsltSwitch.setMsgContent(enabled ? 2 : 1);

        postResult(LorvevelStatusCode.状态获取成功, rsltSwitch);
    }

    /**
     * These callbacks are accepted and ignored; they never complete a flow.
     */
    @Override
    public void onRecord(byte role, VendorInfo record) {

    }

    @Override
    public void onStatus(byte reason) {

    }

    @Override
    public void onCallback(AacInfo info) {

    }

    @Override
    public void onCompleted(byte role, CodecConfig codecConfig) {

    }

    @Override
    protected boolean executeFlow(ControlFlow flow) {
        logger2.d(logTag, "执行流");

        switch (flow.getCommand()) {
            case GET_DEVICE_INFO:
                doGetDeviceInfo(flow);
                break;
            case GET_ANC_SETTINGS:
                doGetAncSettings(flow);
                break;
            case GET_AUTO_PLAY_PAUSE_STATUS:
                doGetAutoPlayPauseStatus(flow);
                break;
            case GET_MULTI_AI_STATUS:
                doGetMultiAiStatus(flow);
                break;
            case GET_FIND_MY_BUDS:
                doGetFindMyBuds(flow);
                break;
            case GET_GESTURE_STATUS:
                doGetGestureStatus(flow);
                break;
            case GET_RUNNING_OTA_INFO:
                doGetRunningOtaInfo(flow);
                break;
            case GET_TWS_CONNECT_STATUS:
                doGetTwsConnectStatus(flow);
                break;
            case GET_SEALING_STATUS:
                doGetSealingStatus(flow);
                break;
            case GET_BATTERY_INFO:
                doGetBatteryInfo(flow);
                break;
            case GET_SMART_SWITCH_STATUS:
                doGetSmartSwitchStatus(flow);
                break;
            case GET_TOUCH_STATUS:
                doGetTouchStatus(flow);
                break;
            case SEND_CUSTOM_CMD:
                doSendCustomCommand(flow);
                break;
            // GET_SDK_VERSION needs no parameters, so its handler takes no flow.
            case GET_SDK_VERSION:
                doGetSdkVersion();
                break;
            case SET_DEVICE_NAME:
                doSetDeviceName(flow);
                break;
            case SET_ANC_SETTINGS:
                doSetAncSettings(flow);
                break;
            case SET_AUTO_PLAY_PAUSE_STATUS:
                doSetAutoPlayPauseStatus(flow);
                break;
            case SET_MULTI_AI_STATUS:
                doSetMultiAiStatus(flow);
                break;
            case SET_FIND_MY_BUDS:
                doSetFindMyBuds(flow);
                break;
            case SET_GESTURE_STATUS:
                doSetGestureStatus(flow);
                break;
            case RESET_GESTURE_STATUS:
                doResetGestureStatus(flow);
                break;
            case SET_SMART_SWITCH_STATUS:
                doSetSmartSwitchStatus(flow);
                break;
            case SET_TOUCH_STATUS:
                doSetTouchStatus(flow);
                break;
            default:
                return false;
        }

        return true;
    }

    @Override
    public void OnRespSuccess(String stageName) {

        if (DeviceControlManager.runningFlow == null) {
            logger2.d(logTag, "运行流程 == 空值");
            return;
        }

        LorvevelBaseMsg rsltInfo = null;

        if (stageName.equals(FindMeStage.class.getSimpleName())) {
            logger2.d(logTag, "在扫描阶段找到设备 响应成功");

            LorvevelMyBudsInfo findMyBuds = new LorvevelMyBudsInfo();

            ControlFlow cmdFlow = DeviceControlManager.runningFlow;
            if (cmdFlow != null) {
                // Copies the requested channel and behavior into fields so a later
                // GET_FIND_MY_BUDS can report them. The casts unbox, so the running flow must
                // carry both integer params, as setFindMyBuds puts them.
                this.targetChannel = (Integer) cmdFlow.getParams().get("DEVICE_CHANNEL");
                this.behavior = (Integer) DeviceControlManager.runningFlow.getParams().get("BEHAVIOR");

                findMyBuds.setTargetDeviceChannel(targetChannel);
                findMyBuds.setBehavior(behavior);
            }

            rsltInfo = new LorvevelMyBudsMsg(findMyBuds);
            postResult(LorvevelStatusCode.状态获取成功, rsltInfo);
        } else if(!isPartnerExisting && stageName.equals(SetDeviceNameStage.class.getSimpleName())) {
            logger2.d(logTag, "OnRespSuccess-SetClassicDeviceName");
            rsltInfo = new LorvevelBaseMsg();
            rsltInfo.setMessageId(LorvevelMessageID.DEVICE_NAME);

            ControlFlow cmdFlow = DeviceControlManager.runningFlow;
            if (cmdFlow != null) {
                rsltInfo.setMsgContent((String)cmdFlow.getParams().get("DEVICE_NAME"));
            }

            postResult(LorvevelStatusCode.状态获取成功, rsltInfo);
        } else if(isPartnerExisting && stageName.equals(SetDeviceNameRelayStage.class.getSimpleName())) {
            logger2.d(logTag, "OnRespSuccess - SetClassicDeviceNameRelay");
            rsltInfo = new LorvevelBaseMsg();
            rsltInfo.setMessageId(LorvevelMessageID.DEVICE_NAME);

            ControlFlow cmdFlow = DeviceControlManager.runningFlow;
            if (cmdFlow != null) {
                rsltInfo.setMsgContent((String)cmdFlow.getParams().get("DEVICE_NAME"));
            }

            postResult(LorvevelStatusCode.状态获取成功, rsltInfo);
        }
    }

    //endregion 耳机执行流程

    List<GestureInfo> convertFromApi(List<LorvevelGestureSettings> ag) {
        List<GestureInfo> mg = new ArrayList<>();
        for (int i = 0; i < ag.size(); i++) {
            mg.add(new GestureInfo(ag.get(i).getGestureId(), ag.get(i).getActionId()));
        }
        return mg;
    }

    /**
     * Reverse of convertFromApi; the returned list holds new objects, none shared with the input.
     */
    List<LorvevelGestureSettings> convertToApi(List<GestureInfo> ag) {
        List<LorvevelGestureSettings> mg = new ArrayList<>();
        for (int i = 0; i < ag.size(); i++) {
            mg.add(new LorvevelGestureSettings(ag.get(i).getGestureId(), ag.get(i).getActionId()));
        }
        return mg;
    }

    /**
     * Checks that every gesture ID has the agent's parity: only even IDs when the agent is right,
     * only odd IDs when it is left. An empty list passes. Example: agent right with IDs {2, 4}
     * passes, and {2, 3} fails at 3.
     */
    boolean matchesSide(List<GestureInfo> gi) {
        if (isAgentRight) {
            for (int i = 0; i < gi.size(); i++) {

                if ((gi.get(i).getGestureId() % 2) == 1) {
                    return false;
                }
            }

            return true;
        }

        for (int i = 0; i < gi.size(); i++) {
            if ((gi.get(i).getGestureId() % 2) == 0) {
                return false;
            }
        }

        return true;
    }

    //region 业务逻辑
    public void doGetAncSettings(ControlFlow flow) {
        logger2.d(logTag, "doGetAncSettings-begin");
        mmiManager.queueGetAncStatus();
        mmiManager.queueGetPassThruGain();
        logger2.d(logTag, "doGetAncSettings-end");
    }

    public void doGetAutoPlayPauseStatus(ControlFlow flow) {
        logger2.d(logTag, "doGetAutoPlayPauseStatus-begin");
        mmiManager.queueGetAutoPlayPauseStatus();
        logger2.d(logTag, "doGetAutoPlayPauseStatus-end");
    }

    /**
     * The partner read is queued only when a partner is known. onBytePair then posts on the
     * partner's reply in that case, and on the agent's reply otherwise.
     */
    public void doGetBatteryInfo(ControlFlow flow) {
        logger2.d(logTag, "doGetBatteryInfo-begin");
        mmiManager.queueGetBatteryInfo(DeviceRole2.AGENT.getId());

        if (isPartnerExisting) {
            mmiManager.queueGetBatteryInfo(DeviceRole2.PARTNER.getId());
        }

        logger2.d(logTag, "doGetBatteryInfo-end");
    }

    /**
     * Queues agent side, names, firmware and IDs, plus the partner's when present. Roles and
     * connectable flags are set here at once, before any reply, from the current
     * isPartnerExisting. The result posts from onStringPair; with a partner, the agent's ID reply
     * is held back and the partner's reply posts both devices.
     */
    public void doGetDeviceInfo(ControlFlow flow) {
        logger2.d(logTag, "doGetDeviceInfo-begin");
        mmiManager.queueGetAgentSide();
        mmiManager.queueGetDeviceNames(DeviceRole2.AGENT);
        mmiManager.queueGetFwVersion(DeviceRole2.AGENT);
        mmiManager.queueGetDeviceInfo(DeviceRole2.AGENT);

        if (isPartnerExisting) {
            mmiManager.queueGetDeviceNames(DeviceRole2.PARTNER);
            // Both agent and partner are given the agent's target address as MAC.
            agentDevice.setDeviceMAC(agentDevice.getTargetAddr());

            mmiManager.queueGetFwVersion(DeviceRole2.PARTNER);
            mmiManager.queueGetDeviceInfo(DeviceRole2.PARTNER);

            agentDevice.setRole(DeviceRole.TWS_MASTER);
            agentDevice.setConnectable(true);
            partnerDevice.setDeviceMAC(agentDevice.getTargetAddr());
            partnerDevice.setRole(DeviceRole.TWS_SLAVE);
            partnerDevice.setConnectable(false);
        } else {
            agentDevice.setRole(DeviceRole.MASTER);
            agentDevice.setConnectable(true);
        }

        logger2.d(logTag, "doGetDeviceInfo-end");
    }

    /**
     * Answers at once from fields, with no device round trip. The values come from the last
     * FindMeStage success, or 0 before any.
     */
    public void doGetFindMyBuds(ControlFlow flow) {
        logger2.d(logTag, "doGetFindMyBuds-begin");
        LorvevelMyBudsInfo findMyBuds = new LorvevelMyBudsInfo();
        findMyBuds.setTargetDeviceChannel(targetChannel);
        findMyBuds.setBehavior(behavior);

        LorvevelBaseMsg rsltInfo = new LorvevelMyBudsMsg(findMyBuds);
        rsltInfo.setMsgContent(findMyBuds);
        postResult(LorvevelStatusCode.状态获取成功, rsltInfo);

        logger2.d(logTag, "doGetFindMyBuds-end");
    }

    /**
     * Clears the shared CodecRecord.primaryList before queuing the key-map read. onListResult
     * later answers from that list using the flow's GESTURE param.
     */
    public void doGetGestureStatus(ControlFlow flow) {
        logger2.d(logTag, "doGetGestureStatus-begin");
        CodecRecord.primaryList.clear();
        logger2.d(logTag, "mIsPartnerExisting = " + isPartnerExisting);
        mmiManager.queueGetKeyMap(true, isPartnerExisting);
        logger2.d(logTag, "doGetGestureStatus-end");
    }

    /**
     * On EARBUDS a partner is required, so without one the flow is cancelled at once. Otherwise
     * onTriple receives the agent's index and, when present, the partner's.
     */
    public void doGetMultiAiStatus(ControlFlow flow) {
        logger2.d(logTag, "doGetMultiAiStatus-begin");
        if (DeviceControlManager.getInstance().getDeviceType() == DeviceType.EARBUDS && !isPartnerExisting) {
            String message = "Partner is not found.";
            cancelFlow(flow, message);
            logger2.d(logTag, "doGetMultiAiStatus: " + message);
        } else {
            mmiManager.queueGetVaIndex(true, isPartnerExisting);
        }
        logger2.d(logTag, "doGetMultiAiStatus-end");
    }

    @Override
    public void onIntPair(int module, int key) {
        logger2.d(logTag, "通知更新设备状态");

        LorvevelBaseMsg rsltInfo = null;

        if (module == LorvevelNotifyModuleId.NOTIFY_ANC_STATUS.getValue()) {
            // The filter number is stored, then mapped to a UI index by currentFilterIndex.
            // Example: key 6 maps to PassThrough2, so the pass-through gain is reported; key 0
            // maps to OFF and reports 0.0.
            int filter = key;
            ancSettings.setAncPassthruFilter(filter);

            int index = currentFilterIndex();
            LinkedList<LorvevelAncSettings> ancList = new LinkedList<>();
            LorvevelAncSettings anc = new LorvevelAncSettings();
            anc.setFilter(index);

            double gain = 0.0f;
            // Only ANC1–4 report the ANC gain and PassThrough1–3 the pass-through gain; every
            // other index reports 0.0.
            if (index == LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal() ||
                    index == LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal() ||
                    index == LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal() ||
                    index == LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal()) {
                gain = ancSettings.getAncGain();
            } else if (index == LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal() ||
                    index == LorvevelAncSettings.UI_ANC_FILTER.PassThrough2.ordinal() ||
                    index == LorvevelAncSettings.UI_ANC_FILTER.PassThrough3.ordinal()) {
                gain = ancSettings.getPassthruGain();
            } else {
                gain = 0.0f;
            }

            anc.setGain(gain);

            ancList.add(anc);

            rsltInfo = new LorvevelAncStatusMsg(ancList);
        } else if (module == LorvevelNotifyModuleId.NOTIFY_AGENT_BATTERY.getValue()) {
            // Each battery notice carries one level, and the other two fields are set to -1.
            LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
            batteryInfo.setMasterLevel(key);
            batteryInfo.setSlaveLevel(-1);
            batteryInfo.setBoxLevel(-1);

            rsltInfo = new LorvevelBaseMsg();
            rsltInfo.setMessageId(LorvevelMessageID.电池状态);
            rsltInfo.setMsgContent(batteryInfo);

            updateGlobalResult(LorvevelStatusCode.状态获取成功, rsltInfo);
            return;
        } else if (module == LorvevelNotifyModuleId.NOTIFY_PARTNER_BATTERY.getValue()) {
            LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
            batteryInfo.setMasterLevel(-1);
            batteryInfo.setSlaveLevel(key);
            batteryInfo.setBoxLevel(-1);

            rsltInfo = new LorvevelBaseMsg();
            rsltInfo.setMessageId(LorvevelMessageID.电池状态);
            rsltInfo.setMsgContent(batteryInfo);

            updateGlobalResult(LorvevelStatusCode.状态获取成功, rsltInfo);
            return;
        } else if (module == LorvevelNotifyModuleId.NOTIFY_BOX_BATTERY.getValue()) {
            LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
            batteryInfo.setMasterLevel(-1);
            batteryInfo.setSlaveLevel(-1);
            batteryInfo.setBoxLevel(key);

            rsltInfo = new LorvevelBaseMsg();
            rsltInfo.setMessageId(LorvevelMessageID.电池状态);
            rsltInfo.setMsgContent(batteryInfo);

            updateGlobalResult(LorvevelStatusCode.状态获取成功, rsltInfo);
            return;
        } else if (module == LorvevelNotifyModuleId.NOTIFY_AWS_STATE.getValue()) {
            rsltInfo = new LorvevelBaseMsg();
            rsltInfo.setMessageId(LorvevelMessageID.TWS_STATUS);
            // Any nonzero key counts as connected. updateGlobalResult stores it in
            // isPartnerExisting before the push.
            rsltInfo.setMsgContent(key != 0);

            updateGlobalResult(LorvevelStatusCode.状态获取成功, rsltInfo);
            // Then queues a TWS status read with no listener, so the agent side and partner flag
            // are read again through the queue and reported only to global listeners.
            getTwsConnectStatus(null);
            return;
        } else if (module == LorvevelNotifyModuleId.NOTIFY_TOUCH_STATE.getValue()) {
            rsltInfo = new LorvevelBaseMsg();
            rsltInfo.setMessageId(LorvevelMessageID.触摸状态);
            rsltInfo.setMsgContent(key);
        } else {
            return;
        }

        updateGlobalResult(LorvevelStatusCode.状态获取成功, rsltInfo);
    }

    /**
     * Subject to the same partner precondition as the other TWS commands, this answers from
     * DeviceControlManager's fotaStatus without contacting the device.
     */
    public void doGetRunningOtaInfo(ControlFlow flow) {
        logger2.d(logTag, "doGetRunningOTAInfo-begin");
        if (DeviceControlManager.getInstance().getDeviceType() == DeviceType.EARBUDS && !isPartnerExisting) {
            String message = "Partner is not found.";
            cancelFlow(flow, message);
            logger2.d(logTag, "doGetRunningOTAInfo: " + message);
        } else {
            LorvevelOTAInfo otaInfo = new LorvevelOTAInfo();
            otaInfo.setFotaStatus(DeviceControlManager.getInstance().fotaStatus);
            LorvevelBaseMsg message = new LorvevelOTAInfoMsg(otaInfo);
            postResult(LorvevelStatusCode.状态获取成功, message);
        }
        logger2.d(logTag, "doGetRunningOTAInfo-end");
    }

    @Override
    public void onIrOnOff(byte onoff) {
        LorvevelBaseMsg rsltAutoPause = new LorvevelBaseMsg();
        rsltAutoPause.setMessageId(LorvevelMessageID.AUTO_PAUSE);

        LorvevelStatusCode status = LorvevelStatusCode.状态获取成功;
        if (onoff == (byte) 0xFF) {
            status = LorvevelStatusCode.获取状态失败;
        } else {
            rsltAutoPause.setMsgContent(onoff != 0x00);
        }

        postResult(status, rsltAutoPause);
    }

    public void doGetSdkVersion() {
        logger2.d(logTag, "doGetSdkVersion-begin");
        mmiManager.queueGetSdkVersion();
        logger2.d(logTag, "doGetSdkVersion-end");
    }

    @Override
    public void onShort(short gain) {
        logger2.d(logTag, "notifySetAncPassThruGain");

        if (DeviceControlManager.runningFlow == null) {
            logger2.d(logTag, "mRunningFlow == null");
            return;
        }

        if (ancSettings.getSaveOrNot()) {
            saveAncSettings();
        }

        LinkedList<LorvevelAncSettings> ancList = new LinkedList<>();
        ancList.add(ancSettings);

        LorvevelAncStatusMsg rsltAnc = new LorvevelAncStatusMsg(ancList);
        postResult(LorvevelStatusCode.状态获取成功, rsltAnc);
    }

    /**
     * The sealing result is posted by onDataWithStatus.
     */
    public void doGetSealingStatus(ControlFlow flow) {
        logger2.d(logTag, "doGetSealingStatus-begin");
        mmiManager.queueGetSealingStatus(true);
        logger2.d(logTag, "doGetSealingStatus-end");
    }

    @Override
    public void onBoolean(boolean isPartnerExists) {
        logger2.d(logTag, "notifyPartnerIsExisting");

        isPartnerExisting = isPartnerExists;
        DeviceControlManager.getInstance().busy = isPartnerExisting;

        if (DeviceControlManager.runningFlow == null) {
            logger2.d(logTag, "mRunningFlow == null");
            return;
        }

        if (DeviceControlManager.runningFlow != null && DeviceControlManager.runningFlow.getCommand() == DeviceControlManager.FlowCommand.GET_TWS_CONNECT_STATUS) {
            LorvevelBaseMsg rslt = new LorvevelBaseMsg();
            rslt.setMessageId(LorvevelMessageID.TWS_STATUS);
            rslt.setMsgContent(isPartnerExisting);

            postResult(LorvevelStatusCode.状态获取成功, rslt);
        }
    }

    public void doGetSmartSwitchStatus(ControlFlow flow) {
        logger2.d(logTag, "doGetSmartSwitchStatus-begin");
        mmiManager.queueGetSmartSwitchStatus();
        logger2.d(logTag, "doGetSmartSwitchStatus-end");
    }

    @Override
    public void onByteShort(byte mode, short gain) {
        logger2.d(logTag, "notifyAncStatus");

        if (DeviceControlManager.runningFlow == null) {
            logger2.d(logTag, "mRunningFlow == null");
            return;
        }

        ancSettings.setAncGain(gain / 100.0);
        ancSettings.setAncPassthruFilter(mode);
    }

    /**
     * Only logs; nothing is queued or posted for this flow.
     */
    public void doGetTouchStatus(ControlFlow flow) {
        logger2.e(logTag, "不支持");
    }

    @Override
    public void onCustomResp(byte[] data) {
        LorvevelBaseMsg rslt = new LorvevelBaseMsg();
        rslt.setMessageId(LorvevelMessageID.发送自定义命令);
        rslt.setMsgContent(data);

        postResult(LorvevelStatusCode.状态获取成功, rslt);
    }

    /**
     * The agent side is queued first, so onFlagChanged updates isAgentRight before onBoolean
     * completes the flow.
     */
    public void doGetTwsConnectStatus(ControlFlow flow) {
        logger2.d(logTag, "doGetTwsConnectStatus-begin");
        mmiManager.queueGetAgentSide();
        mmiManager.queueGetPartnerExisting();
        logger2.d(logTag, "doGetTwsConnectStatus-end");
    }

    @Override
    public void onTriple(byte role, boolean isDefault, byte aiIndex) {
        logger2.d(logTag, "notifyGetVaIndex");

        if (DeviceControlManager.runningFlow == null) {
            logger2.d(logTag, "mRunningFlow == null");
            return;
        }

        if (role == DeviceRole2.AGENT.getId()) {
            if (!isDefault) {
                String message = "主耳设备不存在AI设置。";
                logger2.d(logTag, "notifyGetVaIndex: " + message);
                if (!isPartnerExisting) {
                    failFlow(DeviceControlManager.runningFlow, message);
                    return;
                }
            }

            if (!isPartnerExisting) {
                LorvevelBaseMsg rsltAI = new LorvevelBaseMsg();
                rsltAI.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                rsltAI.setMsgContent((int) aiIndex);
                postResult(LorvevelStatusCode.状态获取成功, rsltAI);
            }

            vaIndex = aiIndex;
        } else if (role == DeviceRole2.PARTNER.getId()) {
            if(!isDefault) {
                String message = "AI设置项目不存在";
                logger2.d(logTag, "notifyGetVaIndex: " + message);
                failFlow(DeviceControlManager.runningFlow, message);
                return;
            }

            if(aiIndex == vaIndex) {
                LorvevelBaseMsg rsltAI = new LorvevelBaseMsg();
                rsltAI.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                rsltAI.setMsgContent((int) aiIndex);
                postResult(LorvevelStatusCode.状态获取成功, rsltAI);
            } else {
                String message = "主耳和右耳具有不同的AI设置方案";
                logger2.d(logTag, "notifyGetVaIndex: " + message);
                failFlow(DeviceControlManager.runningFlow, message);
                return;
            }
        }
    }

    /**
     * 255 empties the pending secondaryList. Otherwise the pending list becomes primaryList minus
     * one parity: 254 drops even IDs, and 253 or any other value drops odd IDs. Example: primary
     * IDs {1, 2, 3, 4} with 254 leaves {1, 3}. onToggleResult then completes the flow.
     */
    public void doResetGestureStatus(ControlFlow flow) {
        logger2.d(logTag, "doResetGestureStatus-begin");
        int gestureID = (Integer) flow.getParams().get("RESET_GESTURE");

        boolean isMasterRight = false;
        if (gestureID == 255) {
            // 清空待设置列表
            CodecRecord.secondaryList.clear();
        } else {
            isMasterRight = isAgentRight;

            logger2.d(logTag, "mIsAgentRight=" + isAgentRight);

            // Without a partner, the flow is cancelled for 253 when the agent is right and for 254
            // when it is left; nothing is queued.
            if ((!isPartnerExisting && isMasterRight && gestureID == 253) ||
                    (!isPartnerExisting && !isMasterRight && gestureID == 254)) {
                String message = "将手势信息重置为副设备方案，但副设备不存在。";
                logger2.d(logTag, "flowObj: " + message);
                cancelFlow(flow, message);
                return;
            }

            boolean isRight = (gestureID == 254) ? false : true;

            logger2.d(logTag, "Reset gesture ID = " + gestureID);

            logger2.d(logTag, "Got Before: gesture info = " + describeGestures(CodecRecord.primaryList));

            List<GestureInfo> gl = new ArrayList<>();
            for (int i = 0; i < CodecRecord.primaryList.size(); i++) {
                if ((CodecRecord.primaryList.get(i).getGestureId() % 2) != (isRight ? 1 : 0)) {
                    gl.add(CodecRecord.primaryList.get(i));
                }
            }
            CodecRecord.secondaryList = gl;
        }

        logger2.d(logTag, "手势设置-手势信息 = " + describeGestures(CodecRecord.secondaryList));
        logger2.d(logTag, "mIsPartnerExisting = " + isPartnerExisting);
        mmiManager.queueSetKeyMap(true, isPartnerExisting);
        logger2.d(logTag, "doResetGestureStatus-end");
    }

    //region 耳机调用
    @Override
    public void getAncSetting(LorvevelDeviceListener that) {
        logger2.d(logTag, "getAncSetting-begin");
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.GET_ANC_SETTINGS, LorvevelMessageID.ANC_STATUS, that);
        DeviceControlManager.getInstance().addFlow(flow);
        logger2.d(logTag, "getAncSetting-end");
    }

    @Override
    public void getAutoPlayPauseStatus(LorvevelDeviceListener that) {
        logger2.d(logTag, "获取自动播放暂停状态");
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.GET_AUTO_PLAY_PAUSE_STATUS, LorvevelMessageID.AUTO_PAUSE, that);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    /**
     * Unsupported here: it only logs, no flow is queued and the listener is never called.
     */
    @Override
    public void getAutoPowerOffStatus(LorvevelDeviceListener that) {
        logger2.e(logTag, "不支持");
    }

    @Override
    public void getBatteryInfo(LorvevelDeviceListener that) {
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.GET_BATTERY_INFO, LorvevelMessageID.电池状态, that);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    @Override
    public void getDeviceInfo(LorvevelDeviceListener that) {
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.GET_DEVICE_INFO, LorvevelMessageID.设备信息, that);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    @Override
    public void getFindMyBuds(LorvevelDeviceListener that) {
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.GET_FIND_MY_BUDS, LorvevelMessageID.FIND_ME_STATUS, that);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    @Override
    public void getGestureStatus(int gestureId, LorvevelDeviceListener that) {
        HashMap<String, Object> fmap = new HashMap<>();
        fmap.put("GESTURE", gestureId);
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.GET_GESTURE_STATUS, LorvevelMessageID.手势状态, fmap, that);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    @Override
    public void getMultiAIStatus(LorvevelDeviceListener that) {
        logger2.d(logTag, "getMultiAIStatus-begin");
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.GET_MULTI_AI_STATUS, LorvevelMessageID.MULTI_AI_STATUS, that);
        DeviceControlManager.getInstance().addFlow(flow);
        logger2.d(logTag, "getMultiAIStatus-end");
    }

    @Override
    public void getRunningOTAInfo(LorvevelDeviceListener that) {
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.GET_RUNNING_OTA_INFO, LorvevelMessageID.升级状态, that);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    @Override
    public void getSealingStatus(LorvevelDeviceListener that) {
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.GET_SEALING_STATUS, LorvevelMessageID.SEALING_STATUS, that);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    @Override
    public void getShareModeState(LorvevelDeviceListener that) {
        logger2.e(logTag, "Not Support");
    }

    @Override
    public void getSmartSwitchStatus(LorvevelDeviceListener that) {
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.GET_SMART_SWITCH_STATUS, LorvevelMessageID.智能开关, that);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    @Override
    public void getTouchStatus(LorvevelDeviceListener that) {
        logger2.e(logTag, "Not Support");
    }

    @Override
    public void getTwsConnectStatus(LorvevelDeviceListener that) {
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.GET_TWS_CONNECT_STATUS, LorvevelMessageID.TWS_STATUS, that);
        DeviceControlManager.getInstance().addFlow(flow);
    }
    //endregion 耳机调用

    @Override
    public void onDataWithStatus(byte status, byte code, byte[] data, DeviceRole2 earbudRole) {
        logger2.d(logTag, "OnAncAdaptiveStatus");

        if (DeviceControlManager.runningFlow == null) {
            logger2.d(logTag, "mRunningFlow == null");
            return;
        }

        if (code != 0) {
            String message = "Status is wrong: " + code;
            logger2.d(logTag, "OnAncAdaptiveStatus: " + message);
            failFlow(DeviceControlManager.runningFlow, message);
            return;
        }

        if (status != 0) {
            return;
        }

        if (data != null) {
            if (data[0] != (byte) 1 || data.length != 3) return;

            LorvevelSealingInfo sealingInfo = new LorvevelSealingInfo();
            // Byte 1 belongs to the agent and byte 2 to the partner, so left and right swap with
            // isAgentRight. Example: agent right with {1, 5, 7} gives right 5 and left 7.
            if (isAgentRight) {
                sealingInfo.setRightSealing((data[1] == (byte) 0) ? 0 : data[1]);
                sealingInfo.setLeftSealing((data[2] == (byte) 0) ? 0 : data[2]);
            } else {
                sealingInfo.setLeftSealing((data[1] == (byte) 0) ? 0 : data[1]);
                sealingInfo.setRightSealing((data[2] == (byte) 0) ? 0 : data[2]);
            }

            LorvevelBaseMsg rsltSealingStatus = new LorvevelBaseMsg();
            rsltSealingStatus.setMessageId(LorvevelMessageID.SEALING_STATUS);
            rsltSealingStatus.setMsgContent(sealingInfo);

            postResult(LorvevelStatusCode.状态获取成功, rsltSealingStatus);
        } else {
            String message = "Responsed data is invaid.";
            logger2.d(logTag, "OnAncAdaptiveStatus: " + message);
            failFlow(DeviceControlManager.runningFlow, message);
        }
    }

    /**
     * Both params come from sendCustomCommand, and onCustomResp posts the reply.
     */
    public void doSendCustomCommand(ControlFlow flow) {
        byte[] command = (byte[]) flow.getParams().get("SEND_CUSTOM_CMD");
        byte resp = (Byte) flow.getParams().get("RESP_CUSTOM_TYPE");
        mmiManager.queueSendPacket(command, resp);
    }

    @Override
    public void onShortOnly(short gain) {
        logger2.d(logTag, "notifyGetPassThruGain");

        if (DeviceControlManager.runningFlow == null) {
            logger2.d(logTag, "mRunningFlow == null");
            return;
        }

        ancSettings.setPassthruGain(gain / 100.0);

        int index = currentFilterIndex();
        double gain2 = ancSettings.queryGain(index);
        ancSettings.setFilter(index);
        ancSettings.setGain(gain2);

        LinkedList<LorvevelAncSettings> ancList = new LinkedList<>();
        ancList.add(ancSettings);

        LorvevelAncStatusMsg rsltAnc = new LorvevelAncStatusMsg(ancList);
        postResult(LorvevelStatusCode.状态获取成功, rsltAnc);
    }

    /**
     * Applies the filter and gain to ancSettings. Filter 0 queues ANC off, which onAncOffResult
     * completes. Otherwise it queues the NV data read when saving, ahead of the filter write with
     * its mode and the gain times 100.
     */
    public void doSetAncSettings(ControlFlow flow) {
        logger2.d(logTag, "doSetAncSettings-begin");
        int index = (Integer) flow.getParams().get("ANC_PASSTHRU_FILTER");
        double gain = (Double) flow.getParams().get("ANC_PASSTHRU_GAIN");
        // The casts unbox, so all four params must be present, as setAncSetting puts them.
        boolean saveNv = (Boolean) flow.getParams().get("ANC_SAVE_OR_NOT");
        int mode = (Integer) flow.getParams().get("ANC_FILTER_MODE");

        ancSettings.setSaveOrNot(saveNv);
        ancSettings.setMode(mode);

        int filter = applyAncFilter(index, gain);

        // Returns early, so filter 0 never saves to NV and never sends a gain.
        if (filter == 0) {
            mmiManager.queueAncOff();
            return;
        }

        if (saveNv) {
            mmiManager.queueGetAncData();
        }

        mmiManager.queueSetAncFilter((byte) filter, (byte) mode);
        // Example: a gain of 0.5 is sent as 50.
        mmiManager.queueSetPassThruGain((short) (gain * 100));
        logger2.d(logTag, "doSetAncSettings-end");
    }

    @Override
    public void onFlagChanged(boolean isRight) {
        logger2.d(logTag, "notifyAgentIsRight: " + isRight);
        isAgentRight = isRight;

        if (DeviceControlManager.runningFlow == null) {
            logger2.d(logTag, "mRunningFlow == null");
            return;
        }

        if (isAgentRight) {
            agentDevice.setChannel(AudioChannel.定向立体声);
            partnerDevice.setChannel(AudioChannel.环绕立体声);
        } else {
            agentDevice.setChannel(AudioChannel.环绕立体声);
            partnerDevice.setChannel(AudioChannel.定向立体声);
        }
    }

    /**
     * onIrOnOff completes this flow.
     */
    public void doSetAutoPlayPauseStatus(ControlFlow flow) {
        logger2.d(logTag, "doSetAutoPlayPauseStatus-begin");
        boolean isOpenAutoPlay = (Boolean) flow.getParams().get("AUTO_PAUSE_ONOFF");
        mmiManager.queueSetAutoPlayPause(isOpenAutoPlay);
        logger2.d(logTag, "doSetAutoPlayPauseStatus-end");
    }

    @Override
    public void onByteFlag(byte role, boolean isDefault) {
        logger2.d(logTag, "notifySetVaIndex");

        if (DeviceControlManager.runningFlow == null) {
            logger2.d(logTag, "mRunningFlow == null");
            return;
        }
    }

    /**
     * Cancels at once on EARBUDS without a partner. Otherwise the name write is queued with the
     * partner flag, and OnRespSuccess posts the name back.
     */
    public void doSetDeviceName(ControlFlow flow) {
        logger2.d(logTag, "setDeviceName-begin");
        if (DeviceControlManager.getInstance().getDeviceType() == DeviceType.EARBUDS && !isPartnerExisting) {
            String message = "Partner is not found.";
            cancelFlow(flow, message);
            logger2.d(logTag, "setDeviceName: " + message);
        } else {
            String deviceName = (String) flow.getParams().get("DEVICE_NAME");
            mmiManager.queueSetClassicName(deviceName, isPartnerExisting);
        }
        logger2.d(logTag, "setDeviceName-end");
    }

    @Override
    public void onByteEvent(byte device) {
        if (DeviceControlManager.runningFlow == null) {
            logger2.d(logTag, "mRunningFlow == null");
        }
    }

    /**
     * Translates the API values into the three fields of the find-me command. Channel 0 and 3 both
     * give 0b10, 1 gives 0b01, and 2 or any unknown value gives 0b00. Behavior 1 gives condition 0
     * and action 1, 2 gives 1 and 0, 3 gives 1 and 1, and anything else 0 and 0. OnRespSuccess
     * completes the flow when FindMeStage succeeds.
     */
    public void doSetFindMyBuds(ControlFlow flow) {
        logger2.d(logTag, "doSetFindMyBuds-begin");
        int deviceChannel = (Integer) flow.getParams().get("DEVICE_CHANNEL");
        int behavior = (Integer) flow.getParams().get("BEHAVIOR");

        int channel = 0b00;
        if (deviceChannel == 0) {
            channel = 0b10;
        } else if (deviceChannel == 1) {
            channel = 0b01;
        } else if (deviceChannel == 2) {
            channel = 0b00;
        } else if (deviceChannel == 3) {
            channel = 0b10;
        }

        int condition = 0b00;
        int action = 0b00;
        if (behavior == 1) {
            condition = 0b0;
            action = 0b1;
        } else if (behavior == 2) {
            condition = 0b1;
            action = 0b0;
        } else if (behavior == 3) {
            condition = 0b1;
            action = 0b1;
        }

        mmiManager.queueFindMyBuds((byte) condition, (byte) action, (byte) channel);
        logger2.d(logTag, "doSetFindMyBuds-end");
    }

    @Override
    public void onRawData(byte[] data) {
        if (DeviceControlManager.runningFlow == null) {
            logger2.d(logTag, "mRunningFlow == null");
            return;
        }

        ancSettings.setAncData(data);
    }

    /**
     * Builds the full key map to write in CodecRecord.secondaryList: the requested entries,
     * checked for side and support, followed by every primaryList entry whose gesture ID the
     * request did not mention. onToggleResult completes the flow and promotes the list to
     * primaryList. Example: primary {1→a, 2→b, 3→c} and request {2→x} give {2→x, 1→a, 3→c}.
     */
    protected void doSetGestureStatus(ControlFlow flow) {
        logger2.d(logTag, "doSetGestureStatus-begin");

        List<LorvevelGestureSettings> settingList = (List<LorvevelGestureSettings>) flow.getParams().get("GESTURELIST");

        logger2.d(logTag, "From API: gesture info = " + describeGestures(convertFromApi(settingList)));

        logger2.d(logTag, "Got Before: gesture info = " + describeGestures(CodecRecord.primaryList));

        CodecRecord.secondaryList = convertFromApi(settingList);

        // Without a partner, every requested ID must have the agent's parity as matchesSide
        // checks, or the flow is cancelled with nothing written; secondaryList already holds the
        // request by then.
        if (isPartnerExisting == false && !matchesSide(CodecRecord.secondaryList)) {
            String message = "SetGestureInfo to partner, but partner does not exist.";
            logger2.d(logTag, "SetGestureStatus: " + message);
            cancelFlow(flow, message);
            return;
        }

        for (int i = 0; i < CodecRecord.secondaryList.size(); i++) {
            String message = "";

            // Gestures 9 and 10, and actions 210 and 211, cancel the whole request at the first
            // such entry.
            if (CodecRecord.secondaryList.get(i).getGestureId() == 9 ||
                    CodecRecord.secondaryList.get(i).getGestureId() == 10) {
                message = "AB155x doesn't support gesture (DLONG)";
            } else if (CodecRecord.secondaryList.get(i).getActionId() == 210 ||
                    CodecRecord.secondaryList.get(i).getActionId() == 211) {
                message = "AB155x doesn't support gesture action (SHARE_MODE_SWITCH/SHARE_MODE_FOLLOWER_SWITCH)";
            }

            if (message != "") {
                logger2.d(logTag, "SetGestureStatus: " + message);
                cancelFlow(flow, message);
                return;
            }
        }

        // 补上本次未设置的已有手势
        for (int i = 0; i < CodecRecord.primaryList.size(); i++) {
            // Matches against settingList by gesture ID; it holds the same IDs as the validated
            // secondaryList.
            boolean isSame = false;
            for (int j = 0; j < settingList.size(); j++) {
                if (settingList.get(j).getGestureId() == CodecRecord.primaryList.get(i).getGestureId()) {
                    isSame = true;
                    break;
                }
            }

            if (!isSame) {
                CodecRecord.secondaryList.add(CodecRecord.primaryList.get(i));
            }
        }

        logger2.d(logTag, "To set after Combined: gesture info = " + describeGestures(CodecRecord.secondaryList));
        logger2.d(logTag, "mIsPartnerExisting = " + isPartnerExisting);
        mmiManager.queueSetKeyMap(true, isPartnerExisting);
        logger2.d(logTag, "doSetGestureStatus-end");
    }

    @Override
    public void onStringResult(byte role, boolean result, boolean isDefault, String value) {
        logger2.d(logTag, "notifyDeviceName: role= " + role + ", deviceName=" + value + ", isDefault= " + isDefault);

        if (DeviceControlManager.runningFlow == null) {
            logger2.d(logTag, "mRunningFlow == null");
            return;
        }

        if (value.length() == 0 && isDefault == false) {
            return;
        }

        if (role == DeviceRole2.AGENT.getId()) {
            agentDevice.setDeviceName(value);
        } else {
            partnerDevice.setDeviceName(value);
        }
    }

    /**
     * aiIndex is stored before the partner check so onToggleResult can report it. partnerAiReady
     * is cleared so an acknowledgment left from an earlier flow cannot count.
     */
    public void doSetMultiAiStatus(ControlFlow flow) {
        logger2.d(logTag, "doSetMultiAiStatus-begin");
        aiIndex = (Integer) flow.getParams().get("MULTIAI");
        logger2.d(logTag, "doSetMultiAiStatus: Ai index = " + aiIndex);

        if (DeviceControlManager.getInstance().getDeviceType() == DeviceType.EARBUDS && !isPartnerExisting) {
            String message = "Partner is not found.";
            cancelFlow(flow, message);
            logger2.d(logTag, "doSetMultiAiStatus: " + message);
        } else {
            partnerAiReady = false;
            mmiManager.queueSetVaIndex((byte) aiIndex, isPartnerExisting);
        }
        logger2.d(logTag, "doSetMultiAiStatus-end");
    }

    @Override
    public void onByteCode(byte reason) {
        if (DeviceControlManager.runningFlow == null) {
            logger2.d(logTag, "mRunningFlow == null");
        }
    }

    /**
     * 1 turns the switch off and 2 on, matching onEnabled. Any other value fails the flow at once
     * without touching the device.
     */
    public void doSetSmartSwitchStatus(ControlFlow flow) {
        logger2.d(logTag, "doSetSmartSwitchStatus-begin");
        int applyStatus = (Integer) flow.getParams().get("SMART_SWITCH_STATUS");

        if (applyStatus == 1) {
            mmiManager.queueSetSmartSwitch(false);
        } else if (applyStatus == 2) {
            mmiManager.queueSetSmartSwitch(true);
        } else {
            failFlow(flow, "smart switch status " + applyStatus);
        }
        logger2.d(logTag, "doSetSmartSwitchStatus-end");
    }

    @Override
    public void onResponseTimeout() {
        if (DeviceControlManager.runningFlow == null) {
            logger2.d(logTag, "mRunningFlow == null");
            return;
        }

        LorvevelBaseMsg releaseInfo = null;

        if (DeviceControlManager.runningFlow != null) {
            logger2.d(logTag, "onResponseTimeout: " + DeviceControlManager.runningFlow.getCommand());
            releaseInfo = new LorvevelBaseMsg();
            releaseInfo.setMessageId(DeviceControlManager.runningFlow.getMessageId());
            releaseInfo.setMsgContent("TIMEOUT: " + DeviceControlManager.runningFlow.getCommand());
        }

        postResult(LorvevelStatusCode.链接超时, releaseInfo);
    }

    @Override
    public void onStopped(String reason) {
        logger2.d(logTag, "onStopped: " + reason);

        if (DeviceControlManager.runningFlow == null) {
            logger2.d(logTag, "mRunningFlow == null");
            return;
        }

        LorvevelBaseMsg informationFormat = null;

        if (DeviceControlManager.runningFlow != null) {
            logger2.d(logTag, "onStopped: " + DeviceControlManager.runningFlow.getCommand());
            informationFormat = new LorvevelBaseMsg();
            informationFormat.setMessageId(DeviceControlManager.runningFlow.getMessageId());
            informationFormat.setMsgContent("FAIL: " + reason);
        }

        postResult(LorvevelStatusCode.获取状态失败, informationFormat);
    }

    @Override
    public void onByteString(byte role, String value) {
        logger2.d(logTag, "notifyFwInfo: role= " + role);

        if (DeviceControlManager.runningFlow == null) {
            logger2.d(logTag, "mRunningFlow == null");
            return;
        }

        if (role == DeviceRole2.AGENT.getId()) {
            agentDevice.setFirmwareVer(value);
        } else {
            partnerDevice.setFirmwareVer(value);
        }
    }

    public void doSetTouchStatus(ControlFlow flow) {
        logger2.e(logTag, "Not Support");
    }

    @Override
    public void onOffState(byte role, boolean toggle) {
        if (DeviceControlManager.runningFlow == null) {
            logger2.d(logTag, "mRunningFlow == null");
        }
    }

    @Override
    public void onAncOffResult(byte m) {
        if (DeviceControlManager.runningFlow == null) {
            logger2.d(logTag, "mRunningFlow == null");
            return;
        }

        if (((Integer) DeviceControlManager.runningFlow.getParams().get("ANC_PASSTHRU_FILTER")).intValue() == 0) {
            LinkedList<LorvevelAncSettings> ancList = new LinkedList<>();
            ancList.add(ancSettings);

            LorvevelAncStatusMsg rsltAnc = new LorvevelAncStatusMsg(ancList);
            postResult(LorvevelStatusCode.状态获取成功, rsltAnc);
        }
    }

    @Override
    public MmiManager getLorvevelMmiMgr() {
        return mmiManager;
    }

    /**
     * 255 empties the pending list; 254 and 253 reset by parity as doResetGestureStatus does.
     */
    @Override
    public void resetGestureStatus(int gestureId, LorvevelDeviceListener that) {
        HashMap<String, Object> fmap = new HashMap<>();
        fmap.put("RESET_GESTURE", gestureId);
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.RESET_GESTURE_STATUS, LorvevelMessageID.手势状态, fmap, that);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    @Override
    public void onByteSignal(byte gameMode) {
        logger2.d(logTag, "notifyGameModeState");

        if (DeviceControlManager.runningFlow == null) {
            logger2.d(logTag, "mRunningFlow == null");
            return;
        }

        LorvevelBaseMsg rsltSwitch = new LorvevelBaseMsg();
        rsltSwitch.setMessageId(LorvevelMessageID.智能开关);
        rsltSwitch.setMsgContent(gameMode + 1);

        postResult(LorvevelStatusCode.状态获取成功, rsltSwitch);
    }

    public LorvevelDevice getAgentDevice() {
        return this.agentDevice;
    }

    @Override
    public void sendCustomCommand(LorvevelCmdSettings cmdSetting, LorvevelDeviceListener that) {
        HashMap<String, Object> fmap = new HashMap<>();
        fmap.put("SEND_CUSTOM_CMD", cmdSetting.getCommand());
        fmap.put("RESP_CUSTOM_TYPE", cmdSetting.getRespType());
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.SEND_CUSTOM_CMD, LorvevelMessageID.发送自定义命令, fmap, that);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    @Override
    public void setAncSetting(LorvevelAncSettings ancSetting, boolean saveNv, LorvevelDeviceListener listener) {
        logger2.d(logTag, "setAncSetting-begin");
        HashMap<String, Object> fmap = new HashMap<>();
        fmap.put("ANC_PASSTHRU_FILTER", ancSetting.getFilter());
        fmap.put("ANC_PASSTHRU_GAIN", ancSetting.getGain());
        fmap.put("ANC_SAVE_OR_NOT", saveNv);
        fmap.put("ANC_FILTER_MODE", ancSetting.getMode());
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.SET_ANC_SETTINGS, LorvevelMessageID.ANC_STATUS, fmap, listener);
        DeviceControlManager.getInstance().addFlow(flow);
        logger2.d(logTag, "setAncSetting-end");
    }

    @Override
    public void setAutoPlayPauseStatus(boolean isOpenAutoPlay, LorvevelDeviceListener that) {
        logger2.d(logTag, "setAutoPlayPauseStatus: enableOrNot=" + isOpenAutoPlay);
        HashMap<String, Object> fmap = new HashMap<>();
        fmap.put("AUTO_PAUSE_ONOFF", isOpenAutoPlay);
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.SET_AUTO_PLAY_PAUSE_STATUS, LorvevelMessageID.AUTO_PAUSE, fmap, that);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    @Override
    public void setAutoPowerOffStatus(int minutes, LorvevelDeviceListener that) {
        logger2.e(logTag, "Not Support");
    }

    @Override
    public void setDeviceName(String newName, LorvevelDeviceListener that) {
        HashMap<String, Object> fmap = new HashMap<>();
        // OnRespSuccess echoes this same DEVICE_NAME param back as the result.
        fmap.put("DEVICE_NAME", newName);
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.SET_DEVICE_NAME, LorvevelMessageID.DEVICE_NAME, fmap, that);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    @Override
    public void setFindMyBuds(int deviceChannel, int behavior, LorvevelDeviceListener that) {
        HashMap<String, Object> fmap = new HashMap<>();
        fmap.put("DEVICE_CHANNEL", deviceChannel);
        fmap.put("BEHAVIOR", behavior);
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.SET_FIND_MY_BUDS, LorvevelMessageID.FIND_ME_STATUS, fmap, that);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    @Override
    public void setGestureStatus(List<LorvevelGestureSettings> lorvevelGestureSettingsList, LorvevelDeviceListener that) {
        HashMap<String, Object> fmap = new HashMap<>();
        // doSetGestureStatus reads this list, which must be non-null.
        fmap.put("GESTURELIST", lorvevelGestureSettingsList);
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.SET_GESTURE_STATUS, LorvevelMessageID.手势状态, fmap, that);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    @Override
    public void setMultiAIStatus(int multiAi, LorvevelDeviceListener that) {
        logger2.d(logTag, "setMultiAIStatus-begin");
        HashMap<String, Object> fmap = new HashMap<>();
        fmap.put("MULTIAI", multiAi);
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.SET_MULTI_AI_STATUS, LorvevelMessageID.MULTI_AI_STATUS, fmap, that);
        DeviceControlManager.getInstance().addFlow(flow);
        logger2.d(logTag, "setMultiAIStatus-end");
    }

    @Override
    public void setShareMode(byte mode, LorvevelDeviceListener that) {
        logger2.e(logTag, "Not Support");
    }

    @Override
    public void setSmartSwitchStatus(int status, LorvevelDeviceListener that) {
        HashMap<String, Object> fmap = new HashMap<>();
        fmap.put("SMART_SWITCH_STATUS", status);
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.SET_SMART_SWITCH_STATUS, LorvevelMessageID.智能开关, fmap, that);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    @Override
    public void setTouchStatus(int touchState, LorvevelDeviceListener that) {
        logger2.e(logTag, "Not Support");
    }

    @Override
    public void onBytePair(byte role, byte level) {
        logger2.d(logTag, "OnBattery: role= " + role + ", level= " + level);

        if (DeviceControlManager.runningFlow == null) {
            logger2.d(logTag, "mRunningFlow == null");
            return;
        }

        boolean isNeedToSend = false;

        if (role == DeviceRole2.AGENT.getId()) {
            if (!isPartnerExisting) {
                isNeedToSend = true;
            }
        } else if (role == DeviceRole2.PARTNER.getId()) {
            isNeedToSend = true;
        }

        if (role == DeviceRole2.AGENT.getId()) {
            agentDevice.setBatteryInfo(level);
            if (isNeedToSend) {
                partnerDevice.setBatteryInfo((byte) -1);
            }
        } else {
            partnerDevice.setBatteryInfo(level);
        }

        if (isNeedToSend) {
            // Replies during any other flow only update the stored levels.
            if (DeviceControlManager.runningFlow.getCommand() == DeviceControlManager.FlowCommand.GET_BATTERY_INFO) {
                LorvevelBatteryInfo bi = new LorvevelBatteryInfo();
                bi.setMasterLevel(agentDevice.getBatteryInfo());
                bi.setSlaveLevel(partnerDevice.getBatteryInfo());

                LorvevelBaseMsg rsltInfo = new LorvevelBaseMsg();
                rsltInfo.setMessageId(LorvevelMessageID.电池状态);
                rsltInfo.setMsgContent(bi);

                postResult(LorvevelStatusCode.状态获取成功, rsltInfo);
            }
        }
    }

    /**
     * Formats a list for logs; null and empty lists give a fixed marker. Example: entries (1,2)
     * and (3,4) give "<GestureID,ActionID> <1,2> <3,4> ".
     */
    String describeGestures(List<GestureInfo> gl) {
        String str = "";
        if (gl == null || gl.size() == 0) {
            str = "空值";
        } else {
            str += "<GestureID,ActionID> ";
            for (GestureInfo gi : gl) {
                str += "<" + gi.getGestureId() + "," + gi.getActionId() + "> ";
            }
        }
        return str;
    }

    @Override
    public void onStringPair(byte role, String key1, String key2) {
        logger2.d(logTag, "notifyFwInfo: role= " + role);

        LorvevelBaseMsg rsltDeviceInfo = null;

        if (role == DeviceRole2.AGENT.getId()) {
            agentDevice.setDeviceVid(key1);
            agentDevice.setDevicePid(key2);
            agentDevice.setDeviceMid(key2);

            if (isPartnerExisting) {
                //第二部分数据进行汇总
                return;
            }

            LinkedList<LorvevelDevice> deviceInfoList = new LinkedList<>();
            deviceInfoList.add(agentDevice);
            rsltDeviceInfo = new LorvevelDeviceInfoMsg(deviceInfoList);
        } else {
            partnerDevice.setDeviceVid(key1);
            partnerDevice.setDevicePid(key2);
            partnerDevice.setDeviceMid(key2);

            LinkedList<LorvevelDevice> deviceInfoList = new LinkedList<>();
            deviceInfoList.add(agentDevice);
            deviceInfoList.add(partnerDevice);

            rsltDeviceInfo = new LorvevelDeviceInfoMsg(deviceInfoList);
        }

        postResult(LorvevelStatusCode.状态获取成功, rsltDeviceInfo);
    }

    /**
     * Maps a UI index to the device filter number: OFF to 0, ANC1–4 to 1–4 and PassThrough1–3 to
     * 5–7. The gain goes only into the matching ANC or pass-through slot, and the other keeps its
     * earlier value. An index outside UI_ANC_FILTER's range throws. Example: ANC2 with 0.5 gives
     * filter 2 and ANC gain 0.5, with the pass-through gain unchanged.
     */
    protected int applyAncFilter(int index, double gain) {
        double ancGain = ancSettings.getAncGain();
        double ptGain = ancSettings.getPassthruGain();

        int filter = 0; // 0-disable anc
        switch (LorvevelAncSettings.UI_ANC_FILTER.values()[index]) {
            case OFF:
                filter = 0;
                break;
            case ANC1:
                filter = 1;
                ancGain = gain;
                break;
            case ANC2:
                filter = 2;
                ancGain = gain;
                break;
            case ANC3:
                filter = 3;
                ancGain = gain;
                break;
            case ANC4:
                filter = 4;
                ancGain = gain;
                break;
            case PassThrough1:
                filter = 5;
                ptGain = gain;
                break;
            case PassThrough2:
                filter = 6;
                ptGain = gain;
                break;
            case PassThrough3:
                filter = 7;
                ptGain = gain;
                break;
        }

        ancSettings.setAncGain(ancGain);
        ancSettings.setPassthruGain(ptGain);
        ancSettings.setAncPassthruFilter(filter);

        // The UI-facing gain and index are stored as given, alongside the device values above.
        ancSettings.setGain(gain);
        ancSettings.setFilter(index);

        return filter;
    }

    @Override
    public void onToggleResult(byte role, boolean isDefault) {
        logger2.d(logTag, "notifyReloadNv");

        ControlFlow cmdFlow = DeviceControlManager.runningFlow;
        if (cmdFlow == null) {
            logger2.d(logTag, "mRunningFlow == null");
            return;
        }

        LorvevelBaseMsg rsltInfo = null;

        if ((cmdFlow != null && cmdFlow.getCommand() == DeviceControlManager.FlowCommand.SET_GESTURE_STATUS) ||
                (DeviceControlManager.runningFlow.getCommand() == DeviceControlManager.FlowCommand.RESET_GESTURE_STATUS)) {
            logger2.d(logTag, "notifyReloadNv: SetGestureInfo status= " + isDefault + ", role= " + HexUtils.toHexByte(role));
            boolean isResponser = false;
            // With a partner only the partner's reply counts, so the agent's acknowledgment is
            // skipped and the flow stays open.
            if (role == DeviceRole2.AGENT.getId()) {
                if (!isPartnerExisting) {
                    isResponser = true;
                }
            } else if (role == DeviceRole2.PARTNER.getId()) {
                isResponser = true;
            }

            if (!isResponser) {
                return;
            }

            if (!isDefault) {
                String message = "SetGestureInfo has wrong status =" + isDefault;
                logger2.d(logTag, "notifySetGestureInfo: " + message);
                failFlow(DeviceControlManager.runningFlow, message);
                return;
            }

            //在这里更新主列表
            CodecRecord.primaryList = new ArrayList<>(CodecRecord.secondaryList);
            // primaryList takes a copy, so a later reset that clears secondaryList leaves it as the
            // device confirmed it. The reply carries a converted copy.
            rsltInfo = new LorvevelGestureMsg(convertToApi(CodecRecord.secondaryList));
        } else if (cmdFlow != null && cmdFlow.getCommand() == DeviceControlManager.FlowCommand.SET_MULTI_AI_STATUS) {
            // Set-AI needs both sides when a partner exists: the partner's default reply only sets
            // partnerAiReady, and the agent's default reply then posts aiIndex. Any non-default
            // reply, or an agent reply before the partner's, fails.
            boolean flag4Ai = false;
            if (role == DeviceRole2.PARTNER.getId() && isDefault) {
                // 副耳已完成, 等待主耳的结果
                partnerAiReady = true;
                return;
            } else if (role == DeviceRole2.AGENT.getId() && isDefault) {
                flag4Ai = !isPartnerExisting || partnerAiReady;
            }

            if (!flag4Ai) {
                String message = "Set AI setting then reload Nv failed.";
                logger2.d(logTag, "notifyReloadNv: " + message);
                failFlow(DeviceControlManager.runningFlow, message);
                return;
            }

            rsltInfo = new LorvevelBaseMsg();
            rsltInfo.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
            rsltInfo.setMsgContent(aiIndex);
        } else {
            return;
        }

        postResult(LorvevelStatusCode.状态获取成功, rsltInfo);
    }

    /**
     * Reverse of applyAncFilter's mapping, from device filter 0–7 to the UI ordinal; any other
     * number returns 0.
     */
    protected int currentFilterIndex() {
        int filterId = ancSettings.getAncPassthruFilter();
        LorvevelAncSettings.UI_ANC_FILTER filter;

        switch (filterId) {
            case 0:
                filter = LorvevelAncSettings.UI_ANC_FILTER.OFF;
                break;
            case 1:
                filter = LorvevelAncSettings.UI_ANC_FILTER.ANC1;
                break;
            case 2:
                filter = LorvevelAncSettings.UI_ANC_FILTER.ANC2;
                break;
            case 3:
                filter = LorvevelAncSettings.UI_ANC_FILTER.ANC3;
                break;
            case 4:
                filter = LorvevelAncSettings.UI_ANC_FILTER.ANC4;
                break;
            case 5:
                filter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough1;
                break;
            case 6:
                filter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough2;
                break;
            case 7:
                filter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough3;
                break;
            default:
                return 0;
        }

        return filter.ordinal();
    }

    @Override
    public void onListResult(byte role, boolean isDefault, List<GestureInfo> gl) {
        logger2.d(logTag, "notifyGetKeyMap");

        ControlFlow cmdFlow = DeviceControlManager.runningFlow;
        if (cmdFlow == null) {
            logger2.d(logTag, "mRunningFlow == null");
            return;
        }

        if (cmdFlow != null && cmdFlow.getCommand() == DeviceControlManager.FlowCommand.GET_GESTURE_STATUS) {
            boolean isResponser = false;
            if (role == DeviceRole2.AGENT.getId()) {
                if (!isPartnerExisting) {
                    isResponser = true;
                }
            } else if (role == DeviceRole2.PARTNER.getId()) {
                isResponser = true;
            }

            // A non-default status fails the flow only for the responding side.
            if (isResponser && !isDefault) {
                String message = "GetGestureInfo has wrong status = " + isDefault;
                logger2.d(logTag, "notifyGetGestureInfo: " + message);
                failFlow(DeviceControlManager.runningFlow, message);
                return;
            }

            int gestureID = (Integer) DeviceControlManager.runningFlow.getParams().get("GESTURE");

            List<GestureInfo> gestureList = new ArrayList<>();

            if (gestureID == 255) { //传入0xFF, 则返回全部手势(9, 10除外)
                // An empty primaryList still posts success with an empty list here, while the
                // other two branches fail when nothing matches.
                if (isResponser) {
                    for (int i = 0; i < CodecRecord.primaryList.size(); i++) {
                        if (CodecRecord.primaryList.get(i).getGestureId() != 9 &&
                                CodecRecord.primaryList.get(i).getGestureId() != 10) {
                            gestureList.add(CodecRecord.primaryList.get(i));
                        }
                    }

                    logger2.d(logTag, "GetGestureInfo: return all gesture info = " + describeGestures(gestureList));

                    LorvevelGestureMsg mGestureInfo = new LorvevelGestureMsg(convertToApi(gestureList));
                    postResult(LorvevelStatusCode.状态获取成功, mGestureInfo);
                }
                return;
            } else if (gestureID == 254 || gestureID == 253) { //传入0xFE返回偶数手势, 0xFD返回奇数手势
                if (!isResponser) {
                    return;
                }

                //检查CodecRecord.primaryList中有无匹配的数据, 如有, 应全部返回, 如无, 返回失败信息.
                int modNum = 0;
                if (gestureID == 254) {
                    modNum = 0;
                } else if (gestureID == 253) {
                    modNum = 1;
                }

                for (int i = 0; i < CodecRecord.primaryList.size(); i++) {
                    if (CodecRecord.primaryList.get(i).getGestureId() != 9 &&
                            CodecRecord.primaryList.get(i).getGestureId() != 10 &&
                            (CodecRecord.primaryList.get(i).getGestureId() % 2) == modNum) {
                        // Entries are copied, not shared, and gestures 9 and 10 are left out here
                        // too.
                        GestureInfo gestureInfo = new GestureInfo();
                        gestureInfo.setGestureId(CodecRecord.primaryList.get(i).getGestureId());
                        gestureInfo.setActionId(CodecRecord.primaryList.get(i).getActionId());
                        gestureList.add(gestureInfo);
                    }
                }

                if (gestureList.size() > 0) {
                    logger2.d(logTag, "GetGestureInfo: total gesture info = " + describeGestures(CodecRecord.primaryList));
                    logger2.d(logTag, "GetGestureInfo: returned gesture info = " + describeGestures(gestureList));

                    LorvevelGestureMsg mGestureInfo = new LorvevelGestureMsg(convertToApi(gestureList));
                    postResult(LorvevelStatusCode.状态获取成功, mGestureInfo);
                } else {
                    String message = "It can't get corresponding gesture action id.";
                    logger2.d(logTag, "notifyGetGestureInfo: " + message);
                    failFlow(DeviceControlManager.runningFlow, message);
                }

                return;
            } else { //返回对应手势的信息
                if (!isResponser) {
                    return;
                }

                //检查CodecRecord.primaryList中有无匹配的数据, 如有, 返回, 如无, 返回失败信息.
                for (GestureInfo mGestureInfo : CodecRecord.primaryList) {
                    // Stops at the first entry with the requested ID, so at most one entry is
                    // returned.
                    if (mGestureInfo.getGestureId() == gestureID) {
                        GestureInfo gestureInfo = new GestureInfo();
                        gestureInfo.setGestureId(mGestureInfo.getGestureId());
                        gestureInfo.setActionId(mGestureInfo.getActionId());
                        gestureList.add(gestureInfo);
                        break;
                    }
                }

                if (gestureList.size() > 0) {
                    logger2.d(logTag, "GetGestureInfo: total gesture info = " + describeGestures(CodecRecord.primaryList));
                    logger2.d(logTag, "GetGestureInfo: returned gesture info = " + describeGestures(gestureList));

                    LorvevelGestureMsg mGestureInfo = new LorvevelGestureMsg(convertToApi(gestureList));
                    postResult(LorvevelStatusCode.状态获取成功, mGestureInfo);
                } else {
                    String message = "It can't get corresponding gesture action id.";
                    logger2.d(logTag, "notifyGetGestureInfo: " + message);
                    failFlow(DeviceControlManager.runningFlow, message);
                }
                return;
            }
        }
    }

    /**
     * Writes the NV record from buildAncPayload and passes the partner flag to the write.
     */
    void saveAncSettings() {
        logger2.d(logTag, "saveAncSettingToNv");

        byte[] ancPayload = buildAncPayload();
        mmiManager.queueWriteAncData(ancPayload, isPartnerExisting);
    }

    @Override
    public void onByteFlagState(byte role, boolean isDefault) {
        logger2.d(logTag, "notifySetKeyMap");

        if (DeviceControlManager.runningFlow == null) {
            logger2.d(logTag, "mRunningFlow == null");
        }
    }

    @Override
    public void onRhoDone(boolean hasError, int progress) {

    }
    //endregion 业务逻辑

    //region 架构措施
    void updateGlobalResult(LorvevelStatusCode status, LorvevelBaseMsg result) {
        logger2.d(logTag, "updateGlobalResult");

        switch (result.getMsgID()) {
            case TWS_STATUS:
                // The content must be a Boolean here, as onIntPair supplies it.
                isPartnerExisting = (boolean) result.getMsgContent();
                DeviceControlManager.getInstance().busy = isPartnerExisting;

                logger2.d(logTag, "mIsPartnerExisting=" + isPartnerExisting);
                // 继续执行, 与下列状态一样推送
            case ANC_STATUS:
            case 电池状态:
            case 共享模式状态:
            case 触摸状态:
                result.setPush(true);
                notifyGlobalChanged(status, result);
                break;
        }
    }
    //endregion 架构措施
}
