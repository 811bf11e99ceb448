/*
 * Turns SDK control requests into queued MMI exchanges with the headset and reports the replies
 * back. Each public request packs a command, a message ID and keyed parameters into a ControlFlow
 * and hands it to DeviceControlManager. When that flow runs, executeFlow routes it to a do*
 * method. Most do* methods queue MMI stages; a few answer at once from cached state. Replies reach
 * flowEventListener, whose handlers check DeviceControlManager.runningFlow and use partnerExists
 * to decide whether this reply is the last one. sendResult then reports to the flow's listener and
 * the global listeners on a new thread and starts the next flow, while unsolicited module notices
 * go out through pushGlobalUpdate instead.
 */
package app.device.control;

import app.lorvevel.mmi.DeviceEventListener;
import app.lorvevel.mmi.MmiManager;
import app.a2dp.CodecEntry;
import app.a2dp.CodecInfo;
import app.a2dp.ExtendedInfo;
import app.a2dp.LmpFeatures;
import app.ble.link.ConnectionConfig;
import app.ble.link.GattConfig;
import app.ble.link.SppConfig;
import app.bytes.HexUtils;
import app.bytes.gesture.GestureInfo;
import app.host.HostConnection;
import app.mmi.stage2.FindMeStage;
import app.mmi.stage2.SetDeviceNameRelayStage;
import app.mmi.stage2.SetDeviceNameStage;

import app.device.DeviceRole2;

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
 * AB1562设备控制实现，将SDK请求排入流程队列，通过{@link MmiManager}向耳机下发命令，并把设备响应回传给监听器。<br/><br/>
 * 此实现继承抽象类{@link BaseDeviceControl}，以便拥有SDK的基础功能。
 */
public class LorvevelDeviceControlImpl extends BaseDeviceControl implements LorvevelDeviceControl {

    String logTag = "AB1562设备控制";
    LorvevelLogger logger = LorvevelLogger.getInstance();

    /**
     * Address taken from the agent device; it is used to look up the host connection and to build
     * the link config for the MmiManager.
     */
    String targetAddress;
    HostConnection hostConnection;
    Connector connector;
    /**
     * Last mode byte reported by onIdReceived or onLevelChanged; these handlers store it even when
     * no flow is running.
     */
    volatile byte ancMode;
    /**
     * Channel and behavior from the last successful find-me set; doGetFindMyBuds reports them as
     * they are, and both stay 0 until such a set succeeds.
     */
    volatile int targetChannel = 0;
    volatile int behavior = 0;
    /**
     * Set by onReadyChanged. When true, the agent side owns even gesture IDs and the first sealing
     * byte is the right ear. When false, the agent owns odd IDs and the first sealing byte is the
     * left ear.
     */
    volatile boolean agentIsRight = false;
    /**
     * Cached ANC state shared by the get and set flows, the ANC notifications and buildAncPacket;
     * handlers fill it in step by step as each queued reply arrives.
     */
    LorvevelAncSettings ancSettings;
    /**
     * Whether a partner earbud is linked. It decides which stages are queued and whether an agent
     * reply is the last one; for example, with no partner the agent's battery reply completes the
     * read.
     */
    volatile boolean partnerExists = false;
    /**
     * AI index requested by the running set flow; onFlagChanged echoes it back once the agent's
     * reload succeeds.
     */
    volatile int multiAiIndex = 0;
    /**
     * AI index from the agent's reply, kept so the partner's later reply can be compared with it.
     */
    volatile int agentAiIndex = 0;
    LorvevelDevice agentDevice;
    /**
     * Built locally with the agent's preferred protocol; its name, firmware, IDs and battery are
     * filled only from partner-role replies.
     */
    LorvevelDevice partnerDevice;
    MmiManager mmiManager;

    /**
     * 创建设备控制接口
     */
    public LorvevelDeviceControlImpl(Connector connector){
        this.connector = connector;
        agentDevice = connector.getDevice();
        targetAddress = agentDevice.getTargetAddr();
        // The host link for this address comes from the connector's hub, and the MmiManager sends
        // all of its stages over it.
        hostConnection = connector.getConnectionHub().getHost(targetAddress);
        partnerDevice = new LorvevelDevice();
        partnerDevice.setPreferredProtocol(agentDevice.getPreferredProtocol());
        ancSettings = new LorvevelAncSettings();
        ConnectionConfig cfg;
        // BLE devices get a GATT link config; any other preferred protocol falls back to an SPP
        // config on the same address.
        if (agentDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE){
            cfg = new GattConfig(agentDevice.getTargetAddr());
        } else {
            cfg = new SppConfig(agentDevice.getTargetAddr());
        }
        mmiManager = new MmiManager(targetAddress, hostConnection, cfg);
        // The listener is registered before any flow can run, so every reply and notification
        // reaches flowEventListener; stop-on-fail is set on the same manager.
        mmiManager.registerListener("LorvevelMmiMgr", flowEventListener);
        mmiManager.setStopOnFail(true);
    }

    /**
     * Forwards notices that no flow asked for to the global listeners, marked as pushed. Message
     * IDs not listed are dropped silently.
     */
    private void pushGlobalUpdate(LorvevelStatusCode s, LorvevelBaseMsg m){
        logger.d(logTag, "全局更新结果");
        switch (m.getMsgID()){
            // TWS_STATUS has no break: it updates partnerExists and the manager's busy flag, then
            // falls through to be pushed like battery and ANC notices.
            case TWS_STATUS:
                partnerExists = (boolean)m.getMsgContent();
                DeviceControlManager.getInstance().busy = partnerExists;
                logger.d(logTag, "副耳设备="+partnerExists);
            case 电池状态:
            case ANC_STATUS:
                m.setPush(true);
                notifyGlobalChanged(s, m);
                break;
        }
    }

    /**
     * Copies SDK gesture settings into internal GestureInfo pairs one by one, keeping order and
     * each gesture and action ID.
     */
    private List<GestureInfo> fromSdkGestures(List<LorvevelGestureSettings> rhs)
    {
        List<GestureInfo> ret = new ArrayList<>();
        for(int i = 0; i < rhs.size(); i++)
        {
            ret.add(new GestureInfo(rhs.get(i).getGestureId(), rhs.get(i).getActionId()));
        }
        return ret;
    }

    /**
     * Reverse of fromSdkGestures: builds SDK settings from internal pairs in the same order.
     */
    private List<LorvevelGestureSettings> toSdkGestures(List<GestureInfo> rhs)
    {
        List<LorvevelGestureSettings> ret = new ArrayList<>();
        for(int i = 0; i < rhs.size(); i++)
        {
            ret.add(new LorvevelGestureSettings(rhs.get(i).getGestureId(), rhs.get(i).getActionId()));
        }
        return ret;
    }

    /**
     * Checks that every gesture ID belongs to the agent's side by parity. With agentIsRight, [2,4]
     * passes and [2,3] fails on 3; otherwise every ID must be odd. An empty list passes.
     */
    private boolean matchesSide(List<GestureInfo> codecs)
    {
        boolean isMatches;
        if(agentIsRight)
        {
            for(int i = 0; i < codecs.size(); i++)
            {
                if(codecs.get(i).getGestureId() % 2 == 1)
                {
                    isMatches = false;
                    return isMatches;
                }
            }
            isMatches = true;
        }
        else
        {
            for(int i = 0; i < codecs.size(); i++)
            {
                if(codecs.get(i).getGestureId() % 2 == 0)
                {
                    isMatches = false;
                    return isMatches;
                }
            }
            isMatches = true;
        }
        return isMatches;
    }

    /**
     * Reports a result on a new thread, so device callbacks are never blocked by listener code.
     * The flow is passed in, so a later change of runningFlow can't redirect the result.
     */
    private void dispatchUpdate(ControlFlow flow, LorvevelStatusCode s, LorvevelBaseMsg m){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // GET commands and the custom command go to onRead, and SET commands go to
                    // onChanged, each after the global listeners. Any command not listed, such as
                    // the touch commands, is reported to nobody.
                    switch(flow.getCommand()){
                        case GET_DEVICE_INFO:
                        case GET_ANC_SETTINGS:
                        case GET_RUNNING_OTA_INFO:
                        case GET_BATTERY_INFO:
                        case GET_MULTI_AI_STATUS:
                        case GET_SEALING_STATUS:
                        case GET_GESTURE_STATUS:
                        case GET_FIND_MY_BUDS:
                        case GET_SMART_SWITCH_STATUS:
                        case GET_TWS_CONNECT_STATUS:
                        case GET_AUTO_PLAY_PAUSE_STATUS:
                        case SEND_CUSTOM_CMD:
                            notifyGlobalRead(s, m);
                            logger.d(logTag, "updateOnRead: "+flow.getCommand());
                            flow.getListener().onRead(s, m);
                            break;
                        case SET_DEVICE_NAME:
                        case SET_ANC_SETTINGS:
                        case SET_MULTI_AI_STATUS:
                        case SET_FIND_MY_BUDS:
                        case SET_SMART_SWITCH_STATUS:
                        case SET_AUTO_PLAY_PAUSE_STATUS:
                        case RESET_GESTURE_STATUS:
                        case SET_GESTURE_STATUS:
                        case SYNC_CRC_WITH_DEVICE:
                            notifyGlobalChanged(s, m);
                            logger.d(logTag, "updateOnChanged: "+flow.getCommand());
                            flow.getListener().onChanged(s, m);
                            break;
                    }
                }catch (Exception e){
                    logger.e(e);
                }
            }
        }).start();
    }

    /**
     * Builds the 12-byte ANC save record. Byte 0 flags a non-zero filter, byte 1 is the device
     * filter index, bytes 4-5 hold the ANC gain and bytes 6-7 the pass-through gain. Bytes 2-3 and
     * 8-11 stay 0.
     */
    private byte[] buildAncPacket(){
        byte[] packet = new byte[12];
        int index = ancSettings.getAncPassthruFilter();
        double ancGain = ancSettings.getAncGain();
        double ptGain = ancSettings.getPassthruGain();
        packet[0] = (byte)(index != 0?1:0);
        packet[1] = (byte)index;
        // Gains go out in hundredths, truncated by the short cast: 3.456 becomes 345. Values past
        // the short range wrap, so 400.0 becomes 40000 and then -25536.
        byte[] gainGanc = HexUtils.shortToBytes((short)(ancGain * 100));
        packet[4] = gainGanc[0];
        packet[5] = gainGanc[1];
        byte[] gainPt = HexUtils.shortToBytes((short)(ptGain * 100));
        packet[6] = gainPt[0];
        packet[7] = gainPt[1];
        return packet;
    }

    /**
     * Formats pairs for logs. For [(1,5),(2,6)] it returns "<GestureID,ActionID> <1,5> <2,6> ",
     * and a null or empty list gives the placeholder.
     */
    private String gestureListToString(List<GestureInfo> rhs){
        String ret = "";
        if(rhs == null || rhs.size() == 0){
            ret = "空值";
        }
        else {
            ret += "<GestureID,ActionID> ";
            for (GestureInfo m : rhs) {
                ret += "<" + m.getGestureId() + "," + m.getActionId() + ">" + " ";
            }
        }
        return ret;
    }

    /**
     * Maps a UI filter ordinal to the device filter index and updates the cache. ANC1-4 become 1-4
     * and set the ANC gain; PassThrough1-3 become 9-11 and set the pass-through gain. Any other
     * value gives 0 and leaves both gains as they were. For example, PassThrough2 with 5.0 returns
     * 10 and sets only the pass-through gain to 5.0.
     */
    private int applyAncFilter(int filter, double dbSpl){
        int index = 0;
        double ancGain = ancSettings.getAncGain();
        double ptGain = ancSettings.getPassthruGain();
        // The ordinal indexes values() directly, so a filter outside the enum's range throws
        // before any setting changes.
        switch (LorvevelAncSettings.UI_ANC_FILTER.values()[filter]){
            case ANC1:
                index = 1;
                ancGain = dbSpl;
                break;
            case ANC2:
                index = 2;
                ancGain = dbSpl;
                break;
            case ANC3:
                index = 3;
                ancGain = dbSpl;
                break;
            case ANC4:
                index = 4;
                ancGain = dbSpl;
                break;
            case PassThrough1:
                index = 9;
                ptGain = dbSpl;
                break;
            case PassThrough2:
                index = 10;
                ptGain = dbSpl;
                break;
            case PassThrough3:
                index = 11;
                ptGain = dbSpl;
                break;
            default:
                break;
        }
        ancSettings.setAncGain(ancGain);
        ancSettings.setPassthruGain(ptGain);
        ancSettings.setAncPassthruFilter(index);
        ancSettings.setGain(dbSpl);
        ancSettings.setFilter(filter);
        return index;
    }

    /**
     * Inverse of applyAncFilter: turns the cached device index (1-4, 9-11) back into a UI ordinal,
     * so 10 gives PassThrough2's ordinal and 0 gives OFF's ordinal.
     */
    private int currentAncFilterIndex(){
        LorvevelAncSettings.UI_ANC_FILTER ff = LorvevelAncSettings.UI_ANC_FILTER.OFF;
        switch (ancSettings.getAncPassthruFilter()){
            case 0:
                break;
            case 1:
                ff = LorvevelAncSettings.UI_ANC_FILTER.ANC1;
                break;
            case 2:
                ff = LorvevelAncSettings.UI_ANC_FILTER.ANC2;
                break;
            case 3:
                ff = LorvevelAncSettings.UI_ANC_FILTER.ANC3;
                break;
            case 4:
                ff = LorvevelAncSettings.UI_ANC_FILTER.ANC4;
                break;
            case 9:
                ff = LorvevelAncSettings.UI_ANC_FILTER.PassThrough1;
                break;
            case 10:
                ff = LorvevelAncSettings.UI_ANC_FILTER.PassThrough2;
                break;
            case 11:
                ff = LorvevelAncSettings.UI_ANC_FILTER.PassThrough3;
                break;
            // An index with no UI filter, such as 5, returns 0 at once.
            default:
                return 0;
        }
        return ff.ordinal();
    }

    /**
     * Ends a flow that can't run. It reports the flow's message ID with the reason under the
     * cancelled status, and advances the queue through sendResult.
     */
    void sendCancelled(ControlFlow f, String reason){
        LorvevelBaseMsg m = new LorvevelBaseMsg();
        m.setMessageId(f.getMessageId());
        m.setMsgContent("取消："+reason);
        sendResult(LorvevelStatusCode.操作已被取消, m);
    }

    /**
     * Same as sendCancelled, but reports the failure status and a failure prefix on the reason.
     */
    void sendFailure(ControlFlow f, String reason){
        LorvevelBaseMsg m = new LorvevelBaseMsg();
        m.setMessageId(f.getMessageId());
        m.setMsgContent("失败："+reason);
        sendResult(LorvevelStatusCode.获取状态失败, m);
    }

    /**
     * Completes the running flow: its result is dispatched and the next queued flow starts,
     * whether or not the lock could be taken.
     */
    void sendResult(LorvevelStatusCode status, LorvevelBaseMsg msg){
        logger.d(logTag, "更新结果");
        try {
            // An immediate tryLock is attempted first; only if it fails does the call wait up to
            // 3000 ms. If the lock never comes, nothing is dispatched for this result.
            if(DeviceControlManager.lock.tryLock() || DeviceControlManager.lock.tryLock(3000, TimeUnit.MILLISECONDS)){
                if(DeviceControlManager.runningFlow != null){
                    dispatchUpdate(DeviceControlManager.runningFlow, status, msg);
                }
            }
        } catch (Exception e){
            logger.e(e);
        } finally {
            // Unlocks only when this thread actually holds the lock, so a timed-out attempt
            // doesn't unlock a lock owned by someone else.
            if (DeviceControlManager.lock.isHeldByCurrentThread()) DeviceControlManager.lock.unlock();
        }
        // Runs outside the lock. Every answer, cancel, failure or timeout passes through here, and
        // that is what moves the flow queue forward.
        DeviceControlManager.getInstance().runNextFlow();
    }

    /**
     * Routes the running flow to its do* method. Most of those only queue stages, so the result
     * comes later through flowEventListener. Returns false only for commands not listed here.
     */
    @Override
    protected boolean executeFlow(ControlFlow f){
        logger.d(logTag, "执行流");
        switch(f.getCommand()){
            case GET_DEVICE_INFO:
                doGetDeviceInfo(f);
                break;
            case GET_ANC_SETTINGS:
                doGetAncSettings(f);
                break;
            case GET_RUNNING_OTA_INFO:
                doGetRunningOta(f);
                break;
            case GET_BATTERY_INFO:
                doGetBatteryInfo(f);
                break;
            case GET_TOUCH_STATUS:
                doGetTouchStatus(f);
                break;
            case GET_MULTI_AI_STATUS:
                doGetMultiAi(f);
                break;
            case GET_SEALING_STATUS:
                doGetSealingStatus(f);
                break;
            case GET_GESTURE_STATUS:
                doGetGestureStatus(f);
                break;
            case GET_FIND_MY_BUDS:
                doGetFindMyBuds(f);
                break;
            case GET_TWS_CONNECT_STATUS:
                doGetTwsConnect(f);
                break;
            case GET_AUTO_PLAY_PAUSE_STATUS:
                doGetAutoPlayPause(f);
                break;
            case GET_SMART_SWITCH_STATUS:
                doGetSmartSwitch(f);
                break;
            case SEND_CUSTOM_CMD:
                doSendCustomCommand(f);
                break;
            case SET_DEVICE_NAME:
                doSetDeviceName(f);
                break;
            case SET_ANC_SETTINGS:
                doSetAncSettings(f);
                break;
            case SET_TOUCH_STATUS:
                doSetTouchStatus(f);
                break;
            case SET_MULTI_AI_STATUS:
                doSetMultiAi(f);
                break;
            case SET_GESTURE_STATUS:
                doSetGesture(f);
                break;
            case SET_FIND_MY_BUDS:
                doSetFindMyBuds(f);
                break;
            case RESET_GESTURE_STATUS:
                doResetGesture(f);
                break;
            case SET_SMART_SWITCH_STATUS:
                doSetSmartSwitch(f);
                break;
            case  SET_AUTO_PLAY_PAUSE_STATUS:
                doSetAutoPlayPause(f);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Receives every MmiManager reply and notice. Most handlers ignore replies when no flow is
     * running, and a handler answers the flow only when its reply is the last one expected, by
     * calling sendResult, sendFailure or sendCancelled.
     */
    public DeviceEventListener flowEventListener = new DeviceEventListener() {
        @Override
        public void onAckReceived(byte result) {
            if(DeviceControlManager.runningFlow == null){
                logger.d(logTag,"mRunningFlow == null");
                return;
            }
            // Answers the set flow only when it requested UI filter 0. That is the off case in
            // doSetAncSettings, where only the off stage is queued, so this acknowledgement is its
            // final reply.
            if((int)DeviceControlManager.runningFlow.getParams().get("ANC_PASSTHRU_FILTER") == 0){
                LinkedList<LorvevelAncSettings> list = new LinkedList<>();
                list.add(ancSettings);
                LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(list);
                sendResult(LorvevelStatusCode.状态获取成功, msg);
            }
        }

        @Override
        public void onFlagChanged(byte role, boolean status) {
            logger.d(logTag,"notifyReloadNv");
            ControlFlow flow = DeviceControlManager.runningFlow;
            if(flow == null){
                logger.d(logTag,"mRunningFlow == null");
                return;
            }
            if (flow != null) {
                if(DeviceControlManager.runningFlow.getCommand() == DeviceControlManager.FlowCommand.SET_GESTURE_STATUS || DeviceControlManager.runningFlow.getCommand() == DeviceControlManager.FlowCommand.RESET_GESTURE_STATUS) {
                    //对设置手势的结果进行处理
                    logger.d(logTag, "notifyReloadNv: SetGestureInfo status= " + status + ", role= " + HexUtils.toHexByte(role));
                    boolean isLastReply = false;
                    // Last-reply rule shared with the gesture-read and battery handlers: an agent
                    // reply ends the exchange only without a partner, a partner reply always ends
                    // it, and any other role never does.
                    isLastReply = role == DeviceRole2.AGENT.getId() ? !partnerExists : role == DeviceRole2.PARTNER.getId() ? true : false;
                    if(isLastReply) {
                        //判断是否Sdk发下来的手势命令被耳机成功执行
                        if (status) {
                            // Only on success does the pending list become the current one, so a
                            // failed set leaves CodecEntry.codecs as it was before the flow.
                            CodecEntry.codecs = new ArrayList<>(CodecEntry.codecsAlt);
                            LorvevelGestureMsg msg = new LorvevelGestureMsg(toSdkGestures(CodecEntry.codecs));
                            sendResult(LorvevelStatusCode.状态获取成功, msg);
                        }
                        else {
                            String reason = "SetGestureInfo has wrong status =" + status;
                            logger.d(logTag, "notifySetGestureInfo: " + reason);
                            sendFailure(DeviceControlManager.runningFlow, reason);
                        }
                    }
                }
                else if(flow.getCommand() == DeviceControlManager.FlowCommand.SET_MULTI_AI_STATUS && role == DeviceRole2.AGENT.getId()) {
                    // The partner's reload is queued first, so the agent's reload answers the flow.
                    LorvevelBaseMsg msg = new LorvevelBaseMsg();
                    msg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                    msg.setMsgContent(multiAiIndex);
                    if (status) {
                        sendResult(LorvevelStatusCode.状态获取成功, msg);
                    } else {
                        sendFailure(flow, "Set AI setting then reload Nv failed.");
                    }
                }
            }
        }

        @Override
        public void onBytesReceived(byte[] msg) {
            if(DeviceControlManager.runningFlow == null){
                logger.d(logTag,"mRunningFlow == null");
                return;
            }
            // Raw ANC data is stored in the cache whenever a flow runs; the handler sends no
            // result.
            ancSettings.setAncData(msg);
        }

        @Override
        public void onModeChanged(byte mode) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.AUTO_PAUSE);
            LorvevelStatusCode status = LorvevelStatusCode.状态获取成功;
            // 0xFF marks a failed read and is reported with no content. Any other byte is a flag:
            // 0 means disabled and anything else enabled.
            if (mode == (byte) 0xFF){
                status = LorvevelStatusCode.获取状态失败;
            }
            else{
                boolean isEnabled = true;
                if (mode == 0x0){
                    isEnabled = false;
                }
                msg.setMsgContent(isEnabled);
            }
            sendResult(status, msg);
        }

        @Override
        public void onStateFlag(byte msg, boolean state) {
            logger.d(logTag, "notifySetVaIndex");
            if(DeviceControlManager.runningFlow == null){
                logger.d(logTag,"mRunningFlow == null");
                return;
            }
        }

        @Override
        public void onListReceived(byte role, boolean status, List<GestureInfo> codecs) {
            logger.d(logTag, "notifyGetKeyMap");
            ControlFlow flow = DeviceControlManager.runningFlow;
            if(flow == null){
                logger.d(logTag,"mRunningFlow == null");
                return;
            }
            if (flow != null) {
                //对获取手势的结果进行处理
                if(DeviceControlManager.runningFlow.getCommand() == DeviceControlManager.FlowCommand.GET_GESTURE_STATUS) {
                    boolean isLastReply = false;
                    // codecs was cleared when the flow started, so this only decides which reply
                    // answers. A failure status fails the flow only on the last reply; earlier
                    // replies fall through.
                    isLastReply = role == DeviceRole2.AGENT.getId() ? !partnerExists : role == DeviceRole2.PARTNER.getId() ? true : false;
                    //判断是否Sdk发下来的手势命令被耳机能被成功识别
                    if (isLastReply && !status) {
                        String reason = "GetGestureInfo has wrong status = " + status;
                        logger.d(logTag, "notifyGetGestureInfo: " + reason);
                        sendFailure(DeviceControlManager.runningFlow, reason);
                        return;
                    }
                    int reqGesture = (int)DeviceControlManager.runningFlow.getParams().get("手势");
                    List<GestureInfo> requestedCodecs = new ArrayList<>();
                    // 0xFF asks for the whole list. Non-last replies return here without sending
                    // anything.
                    if(reqGesture == 0xFF) {
                        if(isLastReply){
                            logger.d(logTag, "GetGestureInfo: return all gesture info = "+gestureListToString(CodecEntry.codecs));
                            LorvevelGestureMsg msg = new LorvevelGestureMsg(toSdkGestures(CodecEntry.codecs));
                            sendResult(LorvevelStatusCode.状态获取成功, msg);
                        }
                    }
                    else if(reqGesture == 0xFE || reqGesture == 0xFD) {
                        if(!isLastReply){
                            return;
                        }
                        // 0xFE 取偶数手势ID，0xFD 取奇数手势ID
                        int matchedGestureParam = reqGesture == 0xFE ? 0 : 1;
                        // With codecs [(1,5),(2,6),(4,7)], request 0xFE returns [(2,6),(4,7)] and
                        // 0xFD returns [(1,5)]. An empty match fails the flow.
                        for (GestureInfo m : CodecEntry.codecs) {
                            if (m.getGestureId() % 2 == matchedGestureParam) {
                                GestureInfo f = new GestureInfo();
                                f.setGestureId(m.getGestureId());
                                f.setActionId(m.getActionId());
                                requestedCodecs.add(f);
                            }
                        }
                        if(requestedCodecs.size() > 0) {
                            logger.d(logTag, "GetGestureInfo: total gesture info = "+gestureListToString(CodecEntry.codecs));
                            logger.d(logTag, "GetGestureInfo: returned gesture info = "+gestureListToString(requestedCodecs));
                            LorvevelGestureMsg msg = new LorvevelGestureMsg(toSdkGestures(requestedCodecs));
                            sendResult(LorvevelStatusCode.状态获取成功, msg);
                            return;
                        }
                        logger.d(logTag, "notifyGetGestureInfo: " +"It can't get corresponding gesture action id.");
                        sendFailure(DeviceControlManager.runningFlow, "It can't get corresponding gesture action id.");
                    }
                    else {
                        if(!isLastReply){
                            return;
                        }
                        // Any other value is an exact gesture ID: the first entry with that ID is
                        // returned alone, and no match fails the flow.
                        for (GestureInfo m : CodecEntry.codecs) {
                            if (m.getGestureId() == reqGesture) {
                                GestureInfo f = new GestureInfo();
                                f.setGestureId(m.getGestureId());
                                f.setActionId(m.getActionId());
                                requestedCodecs.add(f);
                                logger.d(logTag, "GetGestureInfo: total gesture info = " + gestureListToString(CodecEntry.codecs));
                                logger.d(logTag, "GetGestureInfo: returned gesture info = " + gestureListToString(requestedCodecs));
                                LorvevelGestureMsg msg = new LorvevelGestureMsg(toSdkGestures(requestedCodecs));
                                sendResult(LorvevelStatusCode.状态获取成功, msg);
                                return;
                            }
                        }
                        logger.d(logTag, "notifyGetGestureInfo: " +"It can't get corresponding gesture action id.");
                        sendFailure(DeviceControlManager.runningFlow, "It can't get corresponding gesture action id.");
                    }

                }
            }
        }

        @Override
        public void onEventReceived(byte gameMode) {
            logger.d(logTag, "notifyGameModeState");
            ControlFlow flow = DeviceControlManager.runningFlow;
            if(flow == null){
                logger.d(logTag,"mRunningFlow == null");
                return;
            }
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.智能开关);
            // The device byte is shifted by one into the SDK's smart-switch mode, so 0 becomes 1
            // and 1 becomes 2, the same scale onEnabled and doSetSmartSwitch use.
            msg.setMsgContent(gameMode + 1);
            sendResult(LorvevelStatusCode.状态获取成功, msg);
        }

        @Override
        public void onModuleStatus(int changedModuleId, int statusData) {
            logger.d(logTag, "notifyUpdateDeviceStatus");
            LorvevelBaseMsg amsg;
            // Module notices don't need a running flow; each recognised module is pushed through
            // pushGlobalUpdate, and unknown modules are ignored.
            if(changedModuleId == LorvevelNotifyModuleId.NOTIFY_ANC_STATUS.getValue()){
                ancSettings.setAncPassthruFilter(statusData);
                int index = currentAncFilterIndex();
                LinkedList<LorvevelAncSettings> list = new LinkedList<>();
                LorvevelAncSettings d = new LorvevelAncSettings();
                d.setFilter(index);
                // ANC1 to ANC4 report the stored ANC gain, pass-through filters report the stored
                // pass-through gain, and every other index reports 0. The result is a fresh
                // settings object, and only the cached filter index changes.
                double gain = (index == LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal() ||
                        index == LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal() ||
                        index == LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal() ||
                        index == LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal())?ancSettings.getAncGain():(index == LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal() ||
                        index == LorvevelAncSettings.UI_ANC_FILTER.PassThrough2.ordinal() || index == LorvevelAncSettings.UI_ANC_FILTER.PassThrough3.ordinal())?ancSettings.getPassthruGain():0;
                d.setGain(gain);
                list.add(d);
                LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(list);
                amsg = msg;
            }
            else if(changedModuleId == LorvevelNotifyModuleId.NOTIFY_AGENT_BATTERY.getValue()){
                // Each battery notice carries one level. The other two fields are set to -1, so
                // listeners can tell which level changed.
                LorvevelBatteryInfo info = new LorvevelBatteryInfo();
                info.setMasterLevel(statusData);
                info.setSlaveLevel(-1);
                info.setBoxLevel(-1);
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.电池状态);
                msg.setMsgContent(info);
                pushGlobalUpdate(LorvevelStatusCode.状态获取成功, msg);
                return;
            }
            else if(changedModuleId == LorvevelNotifyModuleId.NOTIFY_PARTNER_BATTERY.getValue()){
                LorvevelBatteryInfo info = new LorvevelBatteryInfo();
                info.setMasterLevel(-1);
                info.setSlaveLevel(statusData);
                info.setBoxLevel(-1);
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.电池状态);
                msg.setMsgContent(info);
                pushGlobalUpdate(LorvevelStatusCode.状态获取成功, msg);
                return;
            }
            else if(changedModuleId == LorvevelNotifyModuleId.NOTIFY_BOX_BATTERY.getValue()){
                LorvevelBatteryInfo info = new LorvevelBatteryInfo();
                info.setMasterLevel(-1);
                info.setSlaveLevel(-1);
                info.setBoxLevel(statusData);
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.电池状态);
                msg.setMsgContent(info);
                pushGlobalUpdate(LorvevelStatusCode.状态获取成功, msg);
                return;
            }
            else if(changedModuleId == LorvevelNotifyModuleId.NOTIFY_AWS_STATE.getValue()){
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.TWS_STATUS);
                // Any non-zero state counts as connected.
                msg.setMsgContent(statusData == 0 ? false: true);
                pushGlobalUpdate(LorvevelStatusCode.状态获取成功, msg);
                // After pushing the new TWS state, a read flow with no listener is queued, so the
                // partner state is read again through the normal flow queue.
                getTwsConnectStatus(null);
                return;
            }
            else if(changedModuleId == LorvevelNotifyModuleId.NOTIFY_TOUCH_STATE.getValue()){
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.触摸状态);
                msg.setMsgContent(statusData);
                amsg = msg;
            }
            else {
                return;
            }
            pushGlobalUpdate(LorvevelStatusCode.状态获取成功, amsg);
        }

        @Override
        public void OnRespSuccess(String at) {
            if(DeviceControlManager.runningFlow == null){
                logger.d(logTag,"mRunningFlow == null");
                return;
            }
            // Stages are matched by their simple class name. A find-me success saves the requested
            // channel and behavior into the fields that doGetFindMyBuds later reports.
            if(at.equals(FindMeStage.class.getSimpleName())){
                logger.d(logTag, "OnRespSuccess - MmiStageFindMe");
                LorvevelMyBudsInfo m = new LorvevelMyBudsInfo();
                if(DeviceControlManager.runningFlow != null){
                    targetChannel = (int)DeviceControlManager.runningFlow.getParams().get("DEVICE_CHANNEL");
                    behavior = (int)DeviceControlManager.runningFlow.getParams().get("BEHAVIOR");
                    m.setTargetDeviceChannel(targetChannel);
                    m.setBehavior(behavior);
                }
                LorvevelMyBudsMsg msg = new LorvevelMyBudsMsg(m);
                sendResult(LorvevelStatusCode.状态获取成功, msg);
            }
            else if(!partnerExists && at.equals(SetDeviceNameStage.class.getSimpleName())){
                logger.d(logTag, "OnRespSuccess - SetClassicDeviceName");
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.DEVICE_NAME);
                if(DeviceControlManager.runningFlow != null){
                    msg.setMsgContent((String)DeviceControlManager.runningFlow.getParams().get("DEVICE_NAME"));
                }
                sendResult(LorvevelStatusCode.状态获取成功, msg);
            }
            else if(at.equals(SetDeviceNameRelayStage.class.getSimpleName()) && partnerExists){
                logger.d(logTag, "OnRespSuccess - SetClassicDeviceNameRelay");
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.DEVICE_NAME);
                if(DeviceControlManager.runningFlow != null){
                    msg.setMsgContent((String)DeviceControlManager.runningFlow.getParams().get("DEVICE_NAME"));
                }
                sendResult(LorvevelStatusCode.状态获取成功, msg);
            }
        }

        @Override
        public void onResponseTimeout() {
            ControlFlow flow = DeviceControlManager.runningFlow;
            if(flow == null){
                logger.d(logTag,"mRunningFlow == null");
                return;
            }
            LorvevelBaseMsg msg = null;
            if(flow != null) {
                logger.d(logTag, "onResponseTimeout: " + DeviceControlManager.runningFlow.getCommand());
                msg = new LorvevelBaseMsg();
                msg.setMessageId(DeviceControlManager.runningFlow.getMessageId());
                msg.setMsgContent("TIMEOUT: " + DeviceControlManager.runningFlow.getCommand());
            }
            // A timeout ends the flow with the timeout status and the command name as content, and
            // the queue moves on.
            sendResult(LorvevelStatusCode.链接超时, msg);
        }

        @Override
        public void onStopped(String reason) {
            logger.d(logTag, "onStopped: "+reason);
            ControlFlow flow = DeviceControlManager.runningFlow;
            if(flow == null){
                logger.d(logTag,"mRunningFlow == null");
                return;
            }
            LorvevelBaseMsg msg = null;
            if(flow != null) {
                logger.d(logTag, "onStopped: " + DeviceControlManager.runningFlow.getCommand());
                msg = new LorvevelBaseMsg();
                msg.setMessageId(DeviceControlManager.runningFlow.getMessageId());
                msg.setMsgContent("FAIL: " + reason);
            }
            // The stop reason is passed on as a failure with the flow's message ID, and sendResult
            // frees the queue for the next flow.
            sendResult(LorvevelStatusCode.获取状态失败, msg);
        }

        @Override
        public void onStatusInfo(byte type, LmpFeatures info) {}

        @Override
        public void onInfoObject(CodecInfo info) {}

        @Override
        public void onObjectReceived(byte type, ExtendedInfo info) {}

        @Override
        public void onIdReceived(byte msg) {
            // The mode is stored before the flow check, so it is kept even when no flow is
            // running.
            ancMode = msg;
            if(DeviceControlManager.runningFlow == null){
                logger.d(logTag,"mRunningFlow == null");
                return;
            }
       }

        @Override
        public void onLevelChanged(byte level) {
            ancMode = level;
            if(DeviceControlManager.runningFlow == null){
                logger.d(logTag,"mRunningFlow == null");
                return;
            }
        }

        @Override
        public void onDataReceived(byte filter, short dBspl) {
            logger.d(logTag, "notifyAncStatus");
            if(DeviceControlManager.runningFlow == null){
                logger.d(logTag,"mRunningFlow == null");
                return;
            }
            // Gains arrive in hundredths: 350 becomes 3.5.
            ancSettings.setAncGain(dBspl/100.0);
            ancSettings.setAncPassthruFilter(filter);
        }

        @Override
        public void onCountChanged(short dBspl) {
            logger.d(logTag, "notifyGetPassThruGain");
            if(DeviceControlManager.runningFlow == null){
                logger.d(logTag,"mRunningFlow == null");
                return;
            }
            // Hundredths, as the ANC gain. The filter index was stored by the status reply queued
            // ahead of this one, and this reply completes the read.
            ancSettings.setPassthruGain(dBspl/100.0);
            int index = currentAncFilterIndex();
            // Filter and gain sent to the listener come from the cached device index, so the UI
            // filter matches what the status reply stored.
            double dbSpl = ancSettings.queryGain(index);
            ancSettings.setFilter(index);
            ancSettings.setGain(dbSpl);
            LinkedList<LorvevelAncSettings> list = new LinkedList<>();
            list.add(ancSettings);
            LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(list);
            sendResult(LorvevelStatusCode.状态获取成功, msg);
        }

        @Override
        public void onSwitchChanged(byte switchType, boolean status) {
            if(DeviceControlManager.runningFlow == null){
                logger.d(logTag,"mRunningFlow == null");
                return;
            }
        }

        @Override
        public void onCodeReceived(short result) {
            logger.d(logTag, "notifySetAncPassThruGain");
            if(DeviceControlManager.runningFlow == null){
                logger.d(logTag,"mRunningFlow == null");
                return;
            }
            // When the set asked for saving, the save record is queued before the result is sent,
            // so it runs after the gain write has been acknowledged.
            if(ancSettings.getSaveOrNot() == true){
                saveAncToDevice();
            }
            LinkedList<LorvevelAncSettings> list = new LinkedList<>();
            list.add(ancSettings);
            LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(list);
            sendResult(LorvevelStatusCode.状态获取成功, msg);
        }

        @Override
        public void onConfigReceived(byte role, boolean status, byte config) {
            logger.d(logTag, "notifyGetVaIndex");
            if(DeviceControlManager.runningFlow == null){
                logger.d(logTag,"mRunningFlow == null");
                return;
            }
            // Multi-AI read. A successful agent reply answers at once only without a partner;
            // either way its index is stored. A failed agent reply is only logged.
            if(role == DeviceRole2.AGENT.getId()){
                if(status == true){
                    if(partnerExists == false) {
                        LorvevelBaseMsg amsg = new LorvevelBaseMsg();
                        amsg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                        amsg.setMsgContent((int) config);
                        sendResult(LorvevelStatusCode.状态获取成功, amsg);
                    }
                    agentAiIndex = config;
                }
                else{
                    logger.d(logTag, "notifyGetVaIndex: Agent doesn't exist AI setting.");
                }
            }
            else if(role == DeviceRole2.PARTNER.getId()){
                if(status == true){
                    // The partner's index must equal the agent's stored one. For example, agent 2
                    // and partner 2 answer 2, while agent 2 and partner 3 fail the flow.
                    if(config == agentAiIndex) {
                        LorvevelBaseMsg amsg = new LorvevelBaseMsg();
                        amsg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                        amsg.setMsgContent((int) config);
                        sendResult(LorvevelStatusCode.状态获取成功, amsg);
                    }
                    else{
                        logger.d(logTag, "notifyGetVaIndex: "+"Agent and Partner have the different AI setting.");
                        sendFailure(DeviceControlManager.runningFlow, "Agent and Partner have the different AI setting.");
                    }
                }
                else{
                    String reason = "AI设置项目不存在";
                    logger.d(logTag, "notifyGetVaIndex: " +reason);
                    sendFailure(DeviceControlManager.runningFlow, reason);
                }
            }
        }

        @Override
        public void onReadyChanged(boolean isAgentRight) {
            logger.d(logTag, "notifyAgentIsRight: "+isAgentRight);
            // Stored before the flow check, because gesture parity and the sealing byte order rely
            // on it even between flows. Audio channels are reassigned only while a flow runs.
            agentIsRight = isAgentRight;
            if(DeviceControlManager.runningFlow == null){
                logger.d(logTag,"mRunningFlow == null");
                return;
            }
            if(isAgentRight) {
                agentDevice.setChannel(AudioChannel.定向立体声);
                partnerDevice.setChannel(AudioChannel.环绕立体声);
            }
            else {
                agentDevice.setChannel(AudioChannel.环绕立体声);
                partnerDevice.setChannel(AudioChannel.定向立体声);
            }
        }

        @Override
        public void onNamedEvent(byte role, boolean isActive, boolean isPrecise, String content) {
            logger.d(logTag, "notifyDeviceName: role= "+role+", deviceName="+content+", isDefault= " + isPrecise);
            if(DeviceControlManager.runningFlow == null){
                logger.d(logTag,"mRunningFlow == null");
                return;
            }
            // An empty name is skipped unless the flag is set, so a blank reply doesn't overwrite
            // a known name.
            if (content.length() == 0 && isPrecise == false){
                return;
            }
            // Any role other than the agent's ID writes to partnerDevice.
            LorvevelDevice d = role == DeviceRole2.AGENT.getId()?agentDevice:partnerDevice;
            d.setDeviceName(content);
        }

        @Override
        public void onNameUpdated(byte role, String fov) {
            logger.d(logTag, "notifyFwInfo: role= "+role);
            if(DeviceControlManager.runningFlow == null){
                logger.d(logTag,"mRunningFlow == null");
                return;
            }
            // Firmware version goes to the agent or partner device by role and is reported later
            // with the device info.
            LorvevelDevice d = role == DeviceRole2.AGENT.getId()?agentDevice:partnerDevice;
            d.setFirmwareVer(fov);
        }

        @Override
        public void onPairValue(final byte role, byte level) {
            logger.d(logTag, "OnBattery: role= "+role+", level= "+level);
            if(DeviceControlManager.runningFlow == null){
                logger.d(logTag,"mRunningFlow == null");
                return;
            }
            boolean isLastReply = false;
            // Each level is stored on its device. The result is sent only on the last reply and
            // only for a battery-read flow. It carries both earbud levels, and the partner's level
            // is whatever partnerDevice holds.
            isLastReply = role == DeviceRole2.AGENT.getId()?!partnerExists:role == DeviceRole2.PARTNER.getId()?true:false;
            LorvevelDevice d = role == DeviceRole2.AGENT.getId()?agentDevice:partnerDevice;
            d.setBatteryInfo(level);
            if(isLastReply) {
                if(DeviceControlManager.runningFlow.getCommand() == DeviceControlManager.FlowCommand.GET_BATTERY_INFO) {
                    LorvevelBatteryInfo battery = new LorvevelBatteryInfo();
                    battery.setMasterLevel(agentDevice.getBatteryInfo());
                    battery.setSlaveLevel(partnerDevice.getBatteryInfo());
                    LorvevelBaseMsg msg = new LorvevelBaseMsg();
                    msg.setMessageId(LorvevelMessageID.电池状态);
                    msg.setMsgContent(battery);
                    sendResult(LorvevelStatusCode.状态获取成功, msg);
                }
            }
        }

        @Override
        public void onTextPair(byte role, String vid, String pid) {
            logger.d(logTag, "notifyFwInfo: role= "+role);
            LorvevelDeviceInfoMsg msg;
            if(role == DeviceRole2.AGENT.getId()){
                agentDevice.setDeviceVid(vid);
                agentDevice.setDevicePid(pid);
                agentDevice.setDeviceMid(pid);
                // Device info is answered here. With a partner, the agent's reply returns early
                // and waits, and the partner's reply sends both devices, agent first. The MID
                // field is given the PID value.
                if(partnerExists == true) {
                    return;
                }
                LinkedList<LorvevelDevice> list = new LinkedList<>();
                list.add(agentDevice);
                msg = new LorvevelDeviceInfoMsg(list);
            }
            else{
                partnerDevice.setDeviceVid(vid);
                partnerDevice.setDevicePid(pid);
                partnerDevice.setDeviceMid(pid);
                LinkedList<LorvevelDevice> list = new LinkedList<>();
                list.add(agentDevice);
                list.add(partnerDevice);
                msg = new LorvevelDeviceInfoMsg(list);
            }
            sendResult(LorvevelStatusCode.状态获取成功, msg);
        }

        @Override
        public void onEnabledChanged(boolean isActived) {
            logger.d(logTag, "notifyPartnerIsExisting");
            // partnerExists and the manager's busy flag are updated even with no running flow, but
            // only a TWS read flow is answered.
            partnerExists = isActived;
            DeviceControlManager.getInstance().busy = partnerExists;
            if(DeviceControlManager.runningFlow == null){
                logger.d(logTag,"mRunningFlow == null");
                return;
            }
            if(DeviceControlManager.runningFlow != null && DeviceControlManager.runningFlow.getCommand() == DeviceControlManager.FlowCommand.GET_TWS_CONNECT_STATUS){
                LorvevelBaseMsg m = new LorvevelBaseMsg();
                m.setMessageId(LorvevelMessageID.TWS_STATUS);
                m.setMsgContent(partnerExists);
                sendResult(LorvevelStatusCode.状态获取成功, m);
            }
        }

        @Override
        public void onEnabled(boolean isStarted) {
            logger.d(logTag, "onGameModeStateChanged");
            if(DeviceControlManager.runningFlow == null){
                logger.d(logTag,"mRunningFlow == null");
                return;
            }
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.智能开关);
            // true is reported as mode 2 and false as 1, matching doSetSmartSwitch.
            msg.setMsgContent(isStarted?2:1);
            sendResult(LorvevelStatusCode.状态获取成功, msg);
        }

        @Override
        public void onRawData(byte[] data) {
            // The bytes of a custom-command response go back unchanged under the custom-command
            // message ID, with no running-flow check.
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.发送自定义命令);
            msg.setMsgContent(data);
            sendResult(LorvevelStatusCode.状态获取成功, msg);
        }

        @Override
        public void onPacketReceived(byte serviceId, byte status, byte[] data, DeviceRole2 deviceRole) {
            logger.d(logTag, "OnAncAdaptiveStatus");
            if(DeviceControlManager.runningFlow == null){
                logger.d(logTag,"mRunningFlow == null");
                return;
            }
            // Sealing reply. A non-zero status fails the flow. A non-zero service ID is ignored,
            // and null data fails.
            if(!(status == (byte)0x00)){
                String reason = "Status is wrong: " + status;
                logger.d(logTag, "OnAncAdaptiveStatus: " +reason);
                sendFailure(DeviceControlManager.runningFlow, reason);
                return;
            }
            if(!(serviceId == (byte)0x00)) return;
            if(data == null) {
                logger.d(logTag, "OnAncAdaptiveStatus: " +"Responsed data is invaid.");
                sendFailure(DeviceControlManager.runningFlow, "Responsed data is invaid.");
                return;
            }
            // Only a 3-byte record whose first byte is 1 is used; other records are ignored, and
            // the flow waits.
            if(data[0] != 1 || data.length != 3) return;
            LorvevelSealingInfo s = new LorvevelSealingInfo();
            // Byte 1 belongs to the agent and byte 2 to the partner, so agentIsRight decides which
            // one is the right ear.
            if(agentIsRight){
                //根据agent/partner的role来区别
                s.setRightSealing(data[1] != (byte) 0x00?(int) data[1]:0);
                s.setLeftSealing(data[2] != (byte) 0x00?(int) data[2]:0);
            }
            else{
                s.setLeftSealing(data[1] != (byte) 0x00?(int) data[1]:0);
                s.setRightSealing(data[2] != (byte) 0x00?(int) data[2]:0);
            }
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.SEALING_STATUS);
            msg.setMsgContent(s);
            sendResult(LorvevelStatusCode.状态获取成功, msg);
        }

    };

    /**
     * Both reads are queued together: the status reply stores the filter and ANC gain, and the
     * pass-through gain reply builds the result.
     */
    public void doGetAncSettings(ControlFlow f){
        logger.d(logTag, "开始获取ANC配置");
        mmiManager.queueGetAncStatus();
        mmiManager.queueGetPassthruGain();
        logger.d(logTag, "获取ANC配置结束");
    }

    public void doGetAutoPlayPause(ControlFlow f){
        logger.d(logTag,"开始获取自动播放暂停状态");
        mmiManager.queueGetAutoPlayPause();
        logger.d(logTag,"获取自动播放暂停状态结束");
    }

    /**
     * The agent is always queued and the partner only when linked, matching the last-reply rule in
     * onPairValue.
     */
    public void doGetBatteryInfo(ControlFlow f){
        logger.d(logTag,"开始获取电池电量");
        mmiManager.queueGetBatteryInfo(DeviceRole2.AGENT.getId());
        if(partnerExists){
            mmiManager.queueGetBatteryInfo(DeviceRole2.PARTNER.getId());
        }
        logger.d(logTag,"获取电池电量结束");
    }

    /**
     * Queues the channel, role, info and extra-info stages for the agent, and for the partner when
     * linked. Local roles and connectability are set now; onTextPair sends the device list later.
     */
    public void doGetDeviceInfo(ControlFlow f){
        logger.d(logTag,"开始获取设备信息");
        mmiManager.queueGetAgentChannel();
        mmiManager.queueRoleStages(DeviceRole2.AGENT);
        mmiManager.queueGetRoleInfo(DeviceRole2.AGENT);
        mmiManager.queueGetRoleExtraInfo(DeviceRole2.AGENT);
        if(partnerExists) {
            mmiManager.queueRoleStages(DeviceRole2.PARTNER);
            agentDevice.setDeviceMAC(agentDevice.getTargetAddr());
            mmiManager.queueGetRoleInfo(DeviceRole2.PARTNER);
            mmiManager.queueGetRoleExtraInfo(DeviceRole2.PARTNER);
            agentDevice.setRole(DeviceRole.TWS_MASTER);
            agentDevice.setConnectable(true);

            // The partner gets the agent's target address as its MAC, since the host only connects
            // to the agent.
            partnerDevice.setDeviceMAC(agentDevice.getTargetAddr());
            partnerDevice.setRole(DeviceRole.TWS_SLAVE);
            partnerDevice.setConnectable(false);
        }
        else {
            agentDevice.setRole(DeviceRole.MASTER);
            agentDevice.setConnectable(true);
        }
        logger.d(logTag,"设备信息获取解释");
    }

    /**
     * Answers at once from the fields saved by the last successful find-me set; no stage is
     * queued.
     */
    public void doGetFindMyBuds(ControlFlow f){
        logger.d(logTag,"开始获取我的耳塞位置信息");
        LorvevelMyBudsInfo m = new LorvevelMyBudsInfo();
        m.setTargetDeviceChannel(targetChannel);
        m.setBehavior(behavior);
        LorvevelMyBudsMsg msg = new LorvevelMyBudsMsg(m);
        msg.setMsgContent(m);
        sendResult(LorvevelStatusCode.状态获取成功, msg);
        logger.d(logTag,"获取我的耳塞位置信息结束");
    }

    public void doGetGestureStatus(ControlFlow f){
        logger.d(logTag,"开始获取手势配置信息");
        // The shared list is emptied before the read, so the reply handlers report only entries
        // from this read.
        CodecEntry.codecs.clear();
        logger.d(logTag,"副耳设备 = "+partnerExists);
        mmiManager.queueGetGestures(true, partnerExists);
        logger.d(logTag,"获取手势配置信息结束");
    }

    /**
     * Multi-AI read needs both earbuds: without a partner the flow is cancelled and no stage is
     * queued.
     */
    public void doGetMultiAi(ControlFlow f){
        logger.d(logTag, "开始获取多个Ai状态");
        if(!partnerExists){
            sendCancelled(f, "未找到副通道链接对象。");
            logger.d(logTag, "获取多Ai状态："+"未找到副通道链接对象。");
        }
        else {
            mmiManager.queueGetMultiAi(true, true);
        }
        logger.d(logTag, "获取多个Ai状态结束");
    }

    /**
     * Answered from the manager's stored FOTA status with no device traffic. Earbuds without a
     * partner are cancelled.
     */
    public void doGetRunningOta(ControlFlow f){
        logger.d(logTag,"开始获取运行升级信息");
        if(DeviceControlManager.getInstance().getDeviceType() == DeviceType.EARBUDS && !partnerExists){
            sendCancelled(f, "未找到副通道链接对象。");
            logger.d(logTag, "获取运行升级信息："+"未找到副通道链接对象。");
        }
        else {
            LorvevelOTAInfo info = new LorvevelOTAInfo();
            info.setFotaStatus(DeviceControlManager.getInstance().fotaStatus);
            LorvevelOTAInfoMsg msg = new LorvevelOTAInfoMsg(info);
            sendResult(LorvevelStatusCode.状态获取成功, msg);
        }
        logger.d(logTag,"获取运行升级信息结束");
    }

    public void doGetSealingStatus(ControlFlow f){
        logger.d(logTag,"开始获取合盖状态");
        mmiManager.queueGetSealingStatus(true);
        logger.d(logTag,"获取合盖状态结束");
    }

    public void doGetSmartSwitch(ControlFlow f){
        logger.d(logTag,"开始获取智能开关状态");
        mmiManager.queueGetSmartSwitch();
        logger.d(logTag,"获取智能开关状态结束");
    }

    public void doGetTouchStatus(ControlFlow f){}

    /**
     * Queues the agent channel read and then the partner-existing read, whose reply answers the
     * flow in onEnabledChanged.
     */
    public void doGetTwsConnect(ControlFlow f){
        logger.d(logTag,"开始获取Tws连接状态");
        mmiManager.queueGetAgentChannel();
        mmiManager.queueGetPartnerExisting();
        logger.d(logTag,"获取Tws连接状态结束");
    }

    /**
     * Builds the pending gesture list for a reset and queues the set stages. 0xFF empties the
     * pending list. Any other code keeps entries by parity, and the result is committed by
     * onFlagChanged on success.
     */
    public void doResetGesture(ControlFlow f){
        logger.d(logTag,"开始重置手势状态");
        int gestureCode = (int)f.getParams().get("重置手势");
        if(gestureCode == 0xFF){
            CodecEntry.codecsAlt.clear();
        }
        else {
            logger.d(logTag, "主耳设备=" + agentIsRight);
            // Without a partner, a reset aimed at the partner's parity is cancelled: 0xFD when the
            // agent is right, 0xFE when it is left.
            if((!partnerExists && agentIsRight && gestureCode == 0XFD) || (!partnerExists && !agentIsRight && gestureCode == 0XFE)){
                String reason = "将手势重置为副耳配置方案，但副耳设备不存在。";
                logger.d(logTag,  "流对象：" + reason);
                sendCancelled(f, reason);
                return;
            }
            boolean isLeftGesture = gestureCode == 0XFE?true:false;
            logger.d(logTag, "重置手势ID = " + gestureCode);
            logger.d(logTag, "旧的手势信息 = " + gestureListToString(CodecEntry.codecs));
            List<GestureInfo> params = new ArrayList<>();
            // 0xFE drops even IDs and any other code drops odd ones. For example, IDs [1,2,3,4]
            // with 0xFE leave [1,3].
            for (int i = 0; i < CodecEntry.codecs.size(); i++) {
                if (CodecEntry.codecs.get(i).getGestureId() % 2 == (isLeftGesture ? 0 : 1)) {
                    continue;
                }
                params.add(CodecEntry.codecs.get(i));
            }
            CodecEntry.codecsAlt = params;
        }
        logger.d(logTag, "新的手势信息 = " + gestureListToString(CodecEntry.codecsAlt));
        logger.d(logTag,"链接的副耳设备 = " + partnerExists);
        mmiManager.queueSetGestures(true, partnerExists);
        logger.d(logTag,"重置手势状态结束");

    }

    /**
     * Forwards the caller's bytes and the expected reply type; onRawData answers with the reply
     * bytes.
     */
    public void doSendCustomCommand(ControlFlow f){
        byte[] cmd = (byte[]) f.getParams().get("发送自定义命令");
        byte resType = (byte) f.getParams().get("RESP自定义类型");
        mmiManager.queueSendPacket(cmd, resType);
    }

    /**
     * Applies a UI filter and gain from the flow's parameters to the cache, then queues stages for
     * the device index. onAckReceived answers the off case and onCodeReceived answers the others.
     */
    public void doSetAncSettings(ControlFlow f){
        logger.d(logTag, "开始应用降噪方案");
        int filter = (int) f.getParams().get("ANC_PASSTHRU_FILTER");
        double dbSpl = (double) f.getParams().get("ANC直通增益");
        boolean saveOrNot = (boolean) f.getParams().get("ANC保存与否");
        int ancMode = (int) f.getParams().get("主动降噪模式");
        ancSettings.setSaveOrNot(saveOrNot);
        ancSettings.setMode(ancMode);
        int index = applyAncFilter(filter, dbSpl);
        // Index 0 turns ANC off: only the off stage is queued, and its reply answers the flow.
        if (index == 0) {
            mmiManager.queueAncOff();
            return;
        }
        else{
            // When saving, an ANC data read is queued ahead of the filter stage.
            if(saveOrNot) {
                mmiManager.queueGetAncData();
            }
            // Pass-through indices 9-11 always send mode 4, and ANC indices send the caller's
            // mode.
            switch (index){
                case 9:
                case 10:
                case 11:
                    mmiManager.queueSetAncFilter((byte)index, (byte)4);
                    break;
                default:
                    mmiManager.queueSetAncFilter((byte)index, (byte)ancMode);
                    break;
            }
            // The gain goes out in hundredths and is truncated by the short cast, so 3.5 is sent
            // as 350.
            mmiManager.queueSetPassThruGain((short)(dbSpl*100));
        }
        logger.d(logTag, "doSetAncSettings-end");
    }

    public void doSetAutoPlayPause(ControlFlow f){
        logger.d(logTag,"开始应用自动播放暂停配置");
        boolean state = (boolean) f.getParams().get("自动暂停开关");
        mmiManager.queueSetAutoPlayPause(state);
        logger.d(logTag,"开始应用自动暂停播放状态");
    }

    /**
     * Earbuds without a partner are cancelled. Otherwise the name is queued, relayed to the
     * partner when one exists, and answered in OnRespSuccess.
     */
    public void doSetDeviceName(ControlFlow f){
        logger.d(logTag,"开始设置设备名称");
        if(DeviceControlManager.getInstance().getDeviceType() == DeviceType.EARBUDS && !partnerExists){
            sendCancelled(f, "未找到右耳设备。");
            logger.d(logTag,"设置设备名称："+"未找到右耳设备。");
        }
        else {
            String name = (String) f.getParams().get("DEVICE_NAME");
            mmiManager.queueDeviceName(name, partnerExists);
        }
        logger.d(logTag,"结束设置设备名称");
    }

    public void doSetFindMyBuds(ControlFlow f){
        logger.d(logTag,"开始设置设备定位");
        int channel = (int) f.getParams().get("DEVICE_CHANNEL");
        byte channelIndex = 0x00;
        // SDK channel to device byte: 0 and 3 become 0x02, 1 becomes 0x01, and 2 or any other
        // value becomes 0x00.
        switch(channel){
            case 0:
                channelIndex = 0x02;
                break;
            case 1:
                channelIndex = 0x01;
                break;
            case 2:
                channelIndex = 0x00;
                break;
            case 3:
                channelIndex = 0x02;
                break;
            default:
                break;
        }
        int behav = (int) f.getParams().get("BEHAVIOR");
        byte behavIndex = 0x00;
        byte behavFlag = 0x01;
        // Behavior to (index, flag): 1 gives (0,1), 2 gives (1,0), 3 gives (1,1), and any other
        // value gives (0,0).
        switch (behav){
            case 1:
                behavIndex = 0x00;
                break;
            case 2:
                behavIndex = 0x01;
                behavFlag = 0x00;
                break;
            case 3:
                behavIndex = 0x01;
                break;
            default:
                behavFlag = 0x00;
                break;
         }
        mmiManager.queueFindMyBuds(behavIndex, behavFlag, channelIndex);
        logger.d(logTag, "设备定位信息");
    }

    /**
     * Merges the requested gestures into a pending list and queues the set stages; onFlagChanged
     * copies the pending list into codecs when the last reply succeeds.
     */
    public void doSetGesture(ControlFlow f){
        logger.d(logTag,"开始设置");
        //整合传进来的手势对象列表集合
        List<LorvevelGestureSettings> params = (List<LorvevelGestureSettings>) f.getParams().get("手势列表");
        logger.d(logTag, "手势 = " + gestureListToString(fromSdkGestures(params)));
        logger.d(logTag, "旧的手势信息 = " + gestureListToString(CodecEntry.codecs));
        CodecEntry.codecsAlt = fromSdkGestures(params);
        // Without a partner, every requested ID must be on the agent's side, or the flow is
        // cancelled. The check runs before the merge, so existing entries are never tested.
        if(!partnerExists && !matchesSide(CodecEntry.codecsAlt)){
            logger.d(logTag,  "设置手势状态："+"设置手势信息，副耳设备不存在。");
            sendCancelled(f, "设置手势信息，副耳设备不存在。");
            return;
        }
        // 未被本次设置覆盖的已有手势保留
        for (int i = 0; i < CodecEntry.codecs.size(); i++) {
            boolean isNotRequested = true;
            for (int j = 0; j < params.size(); j++) {
                if (params.get(j).getGestureId() == CodecEntry.codecs.get(i).getGestureId()) {
                    isNotRequested = false;
                    break;
                }
            }
            // For example, codecs [(1,5),(2,6)] and request [(2,8)] give the pending list
            // [(2,8),(1,5)].
            if (isNotRequested) {
                CodecEntry.codecsAlt.add(CodecEntry.codecs.get(i));
            }
        }
        logger.d(logTag, "To set after Combined: gesture info = " + gestureListToString(CodecEntry.codecsAlt));
        logger.d(logTag,"副耳设备 = "+partnerExists);
        mmiManager.queueSetGestures(true, partnerExists);
        logger.d(logTag,"设置手势状态结束");
    }

    public void doSetMultiAi(ControlFlow f) {
        logger.d(logTag, "设置多个Ai智能");
        // The index is stored before the partner check, so onFlagChanged can echo it once the
        // agent's reload succeeds.
        multiAiIndex = (int) f.getParams().get("MULTIAI");
        logger.d(logTag, "设置多Ai状态：AI索引 = " + multiAiIndex);
        if(!partnerExists){
            sendCancelled(f, "右通道");
            logger.d(logTag, "设置多AI状态："+"右通道");
        }
        else {
            mmiManager.queueMultiAi((byte)multiAiIndex, true);
        }
        logger.d(logTag, "设置多AI结束");
    }

    public void doSetSmartSwitch(ControlFlow f){
        logger.d(logTag, "开始获取智能开关状态");
        int mode = (int) f.getParams().get("智能开关状态");
        // Only modes 1 and 2 queue a stage; any other mode fails the flow.
        if(mode == 1){
            mmiManager.queueSetSmartSwitch(false);
        }
        else if(mode == 2){
            mmiManager.queueSetSmartSwitch(true);
        }
        else {
            sendFailure(f, "智能开关状态 " + mode);
        }
        logger.d(logTag, "设置智能开关状态结束");
    }

    public void doSetTouchStatus(ControlFlow f){}

    /**
     * Each request below only wraps its arguments in a flow and queues it. Parameter keys must
     * match the keys the do* methods and handlers read back.
     */
    @Override
    public void getAncSetting(LorvevelDeviceListener l) {
        logger.d(logTag,"开始获取降噪配置");
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.GET_ANC_SETTINGS, LorvevelMessageID.ANC_STATUS, l);
        DeviceControlManager.getInstance().addFlow(flow);
        logger.d(logTag,"获取降噪配置结束");
    }

    @Override
    public void getAutoPlayPauseStatus(LorvevelDeviceListener l) {
        logger.d(logTag,"获取自动播放暂停状态");
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.GET_AUTO_PLAY_PAUSE_STATUS, LorvevelMessageID.AUTO_PAUSE, l);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    /**
     * Unsupported requests only log an error. No flow is queued, so the listener is never called.
     */
    @Override
    public void getAutoPowerOffStatus(LorvevelDeviceListener l) {
        logger.e(logTag,"不支持");
    }

    @Override
    public void getBatteryInfo(LorvevelDeviceListener l) {
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.GET_BATTERY_INFO, LorvevelMessageID.电池状态, l);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    @Override
    public void getDeviceInfo(LorvevelDeviceListener l) {
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.GET_DEVICE_INFO, LorvevelMessageID.设备信息, l);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    @Override
    public void getFindMyBuds(LorvevelDeviceListener l) {
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.GET_FIND_MY_BUDS, LorvevelMessageID.FIND_ME_STATUS, l);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    /**
     * gesture selects what is returned: 0xFF all, 0xFE even IDs, 0xFD odd IDs, any other value
     * that exact ID.
     */
    @Override
    public void getGestureStatus(int gesture, LorvevelDeviceListener l) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("手势", gesture);
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.GET_GESTURE_STATUS, LorvevelMessageID.手势状态, params, l);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    @Override
    public void getMultiAIStatus(LorvevelDeviceListener l) {
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.GET_MULTI_AI_STATUS, LorvevelMessageID.MULTI_AI_STATUS, l);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    @Override
    public void getRunningOTAInfo(LorvevelDeviceListener l) {
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.GET_RUNNING_OTA_INFO, LorvevelMessageID.升级状态, l);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    @Override
    public void getSealingStatus(LorvevelDeviceListener l) {
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.GET_SEALING_STATUS, LorvevelMessageID.SEALING_STATUS, l);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    @Override
    public void getShareModeState(LorvevelDeviceListener l) {
        logger.e(logTag,"不支持");
    }

    @Override
    public void getSmartSwitchStatus(LorvevelDeviceListener l) {
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.GET_SMART_SWITCH_STATUS, LorvevelMessageID.智能开关, l);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    @Override
    public void getTouchStatus(LorvevelDeviceListener l) {
        logger.e(logTag,"不支持");
    }

    /**
     * Also queued from onModuleStatus with a null listener when the partner link changes.
     */
    @Override
    public void getTwsConnectStatus(LorvevelDeviceListener l) {
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.GET_TWS_CONNECT_STATUS, LorvevelMessageID.TWS_STATUS, l);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    /**
     * gesture 0xFF clears all gestures; other codes reset one parity side, as in doResetGesture.
     */
    @Override
    public void resetGestureStatus(int gesture, LorvevelDeviceListener l) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("重置手势", gesture);
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.RESET_GESTURE_STATUS, LorvevelMessageID.手势状态, params, l);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    @Override
    public void sendCustomCommand(LorvevelCmdSettings cmd, LorvevelDeviceListener l) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("发送自定义命令", cmd.getCommand());
        params.put("RESP自定义类型", cmd.getRespType());
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.SEND_CUSTOM_CMD, LorvevelMessageID.发送自定义命令, params, l);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    /**
     * Stores the UI filter ordinal, gain, save flag and mode. The filter key is also read by
     * onAckReceived to spot the off case.
     */
    @Override
    public void setAncSetting(LorvevelAncSettings settings, boolean saveOrNot, LorvevelDeviceListener l) {
        logger.d(logTag, "开始获取降噪信息");
        HashMap<String, Object> params = new HashMap<>();
        params.put("ANC_PASSTHRU_FILTER", settings.getFilter());
        params.put("ANC直通增益", settings.getGain());
        params.put("ANC保存与否", saveOrNot);
        params.put("主动降噪模式", settings.getMode());
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.SET_ANC_SETTINGS, LorvevelMessageID.ANC_STATUS, params, l);
        DeviceControlManager.getInstance().addFlow(flow);
        logger.d(logTag,"应用降噪设置结束");
    }

    @Override
    public void setAutoPlayPauseStatus(boolean isStarted, LorvevelDeviceListener l) {
        logger.d(logTag, "设置自动播放暂停状态：启用与否 = "+isStarted);
        HashMap<String, Object> params = new HashMap<>();
        params.put("自动暂停开关", isStarted);
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.SET_AUTO_PLAY_PAUSE_STATUS, LorvevelMessageID.AUTO_PAUSE, params, l);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    @Override
    public void setAutoPowerOffStatus(int value, LorvevelDeviceListener l) {
        logger.e(logTag,"不支持");
    }

    @Override
    public void setDeviceName(String name, LorvevelDeviceListener l) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("DEVICE_NAME", name);
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.SET_DEVICE_NAME, LorvevelMessageID.DEVICE_NAME, params, l);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    /**
     * Channel and behavior are stored as given; doSetFindMyBuds maps them to device bytes, and
     * OnRespSuccess saves them on success.
     */
    @Override
    public void setFindMyBuds(int targetDeviceChannel, int behavior, LorvevelDeviceListener l) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("DEVICE_CHANNEL", targetDeviceChannel);
        params.put("BEHAVIOR", behavior);
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.SET_FIND_MY_BUDS, LorvevelMessageID.FIND_ME_STATUS, params, l);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    @Override
    public void setGestureStatus(List<LorvevelGestureSettings> gestureSettings, LorvevelDeviceListener l) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("手势列表", gestureSettings);
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.SET_GESTURE_STATUS, LorvevelMessageID.手势状态, params, l);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    /**
     * The index is cast to a byte when queued, so only its low 8 bits reach the device.
     */
    @Override
    public void setMultiAIStatus(int aiIndex, LorvevelDeviceListener l) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("MULTIAI", aiIndex);
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.SET_MULTI_AI_STATUS, LorvevelMessageID.MULTI_AI_STATUS, params, l);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    @Override
    public void setShareMode(byte shareMode, LorvevelDeviceListener l) {
        logger.e(logTag,"不支持");
    }

    /**
     * Only modes 1 (off) and 2 (on) are accepted; any other mode fails when the flow runs.
     */
    @Override
    public void setSmartSwitchStatus(int mode, LorvevelDeviceListener l) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("智能开关状态", mode);
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.SET_SMART_SWITCH_STATUS, LorvevelMessageID.智能开关, params, l);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    @Override
    public void setTouchStatus(int status, LorvevelDeviceListener l) {
        logger.e(logTag,"不支持");
    }

    /**
     * Exposes the shared MmiManager; stages queued through it outside a flow still reach
     * flowEventListener.
     */
    @Override
    public MmiManager getLorvevelMmiMgr() {
        return mmiManager;
    }

    public LorvevelDevice getAgentDevice(){
        return agentDevice;
    }

    /**
     * Queues the 12-byte ANC record built from the current cache, passing partnerExists so the
     * write can include the partner.
     */
    void saveAncToDevice(){
        logger.d(logTag, "保存降噪方案到设备");
        byte[] pkt = buildAncPacket();
        mmiManager.queueWriteData(pkt, partnerExists);
    }
}
