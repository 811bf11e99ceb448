/*
 * Bridges the device-control flow queue and a PeqManager that talks to one device over GATT or
 * SPP, to read, set, reset and swap parametric EQ presets. The public request methods only pack
 * their arguments into a ControlFlow and queue it with DeviceControlManager. executeFlow later
 * hands each flow to a do* method, which starts a PeqManager operation. Results come back
 * asynchronously through flowCallback. It turns band sets and UI extension data into
 * LorvevelEQSettings and keeps a cache of them in settingsList, and it ends the flow through
 * updateResult. That method reports to the running flow's listener and then starts the next queued
 * flow. The do* methods and the callbacks share mutable fields such as currentSettings,
 * currentIndex, totalCount, replaceIndex, targetIndex and categoryId, so each callback reads
 * values left by the flow held in DeviceControlManager.runningFlow.
 */
package app.device.control;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.control.PEQControl;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelEQPayload;
import com.lorvevel.sdk.api.message.LorvevelEQSettings;
import com.lorvevel.sdk.api.message.LorvevelEQStatusMsg;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.DeviceType;

import app.ble.link.ConnectionConfig;
import app.ble.link.GattConfig;
import app.ble.link.SppConfig;
import app.host.HostConnection;
import app.peq.PeqCallback;
import app.peq.PeqManager;
import app.peq.constant.SamplingRate;
import app.peq.model.EqRecord;
import app.peq.model.PeqBand;
import app.peq.model.PeqBandSet;
import app.peq.model.PeqUiExtData;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Implements the PEQControl request API and the executeFlow hook; the requests and their
 * completions meet only through the shared fields below and the running flow.
 */
public class PeqController extends BaseDeviceControl implements PEQControl {
    /**
     * Field initializers such as logTag, settingsList and flowCallback run before this body, so
     * the callback and tag are already set when they are registered with the new PeqManager.
     */
    public PeqController(Connector connector) {
        this.connector = connector;
        device = connector.getDevice();
        targetAddress = device.getTargetAddr();
        // The host connection is looked up by the device's target address, the same address that
        // keys the PeqManager and the link config.
        hostConnection = connector.getConnectionHub().getHost(targetAddress);

        // GattConfig is used only when the device prefers PROTOCOL_BLE; every other protocol gets
        // SppConfig.
        ConnectionConfig cfg = (device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE) ?
                new GattConfig(device.getTargetAddr()) :
                new SppConfig(device.getTargetAddr());
        peqManager = new PeqManager(targetAddress, hostConnection, cfg);
        // Every PeqManager completion, error and timeout for this device comes back through
        // flowCallback.
        peqManager.registerCallback(logTag, flowCallback);
        peqManager.setReopenFlag(true);
    }

    LorvevelDevice device;
    Connector connector;
    PeqManager peqManager;
    HostConnection hostConnection;
    /**
     * The category to reset, written by doResetEqSettings and read later by
     * onLoadBackupPeqSubContent.
     */
    private int categoryId;
    private boolean saveToDevice = false; // 是否要将EQ设定保存到设备
    /**
     * Cache of settings in device record order: position i holds record i + 1 once a full read has
     * filled it. A full read clears it, and doSetEqSettings also appends new custom slots when
     * saving.
     */
    private LinkedList<LorvevelEQSettings> settingsList = new LinkedList<LorvevelEQSettings>();
    /**
     * The uiIndex of the source record of a replace, read by the ReplacePEQSetting and
     * ReadUiExtData steps.
     */
    private int replaceIndex = -1;
    /**
     * The 1-based record index of the replace target, written into the UI extension data during
     * ReadUiExtData.
     */
    private int targetIndex = -1;
    /**
     * The settings that the running flow builds or selects; callbacks fill it in and report it as
     * the flow's result.
     */
    private LorvevelEQSettings currentSettings;
    String logTag = "LorvevelPEQControl";
    LorvevelLogger logger5 = LorvevelLogger.getInstance();

    String targetAddress;

    /**
     * The running record index (1-based, since lookups use currentIndex - 1) and the record count,
     * both refreshed after each record-list parse; volatile makes writes from callback threads
     * visible to other threads.
     */
    volatile int currentIndex = -1;
    volatile int totalCount = -1;

    /**
     * Categories of the running replace, matched against the cache again in the UpdateUiExtData
     * step.
     */
    private int sourceCategoryId;
    private int targetCategoryId;
    /**
     * Copies only enabled bands, in order, so disabled bands drop out and later bands shift
     * forward; for example [on, off, on] gives two params and a band count of 2. A null band set
     * gives a null payload.
     */
    LorvevelEQPayload convertToEqPayload(PeqBandSet peqBandSet) {
        logger5.d(logTag, "convertToEqPayload");
        LorvevelEQPayload payload = null;
        if (peqBandSet != null) {
            payload = new LorvevelEQPayload();
            List<PeqBand> peqBandInfoList = peqBandSet.getBands();
            logger5.d(logTag, "peqBandInfoList size: " + peqBandInfoList.size());
            int count = 0;
            LinkedList<LorvevelEQPayload.EQIDParam> iirParamList = new LinkedList<LorvevelEQPayload.EQIDParam>();
            for (int i = 0; i < peqBandInfoList.size(); i++) {
                PeqBand peqBandInfo = peqBandInfoList.get(i);
                if (peqBandInfo.isEnabled()) {
                    LorvevelEQPayload.EQIDParam iirParam = new LorvevelEQPayload.EQIDParam();
                    iirParam.setFrequency(peqBandInfo.getFrequency());
                    iirParam.setGainValue(peqBandInfo.getGainValue());
                    iirParam.setBandType(peqBandInfo.getBandType());
                    iirParam.setQValue(peqBandInfo.getQValue());
                    iirParamList.add(iirParam);
                    if (peqBandInfo.isEnabled()) {
                        count++;
                    }
                }
            }
            payload.setBandCount(count);
            payload.setIirParams(iirParamList);
        }
        return payload;
    }

    /**
     * Returns true once one of the four EQ commands has been started; its outcome comes later
     * through updateResult. Any other command returns false without doing anything.
     */
    @Override
    boolean executeFlow(ControlFlow flow) {
        logger5.d(logTag, "execFlow");
        boolean result;
        switch (flow.getCommand()) {
            case GET_ALL_EQ_SETTINGS:
            case GET_RUNNING_EQ_SETTINGS:
                doGetEqSettings(flow);
                result = true;
                break;

            case SET_EQ_SETTINGS:
                doSetEqSettings(flow);
                result = true;
                break;

            case RESET_EQ_SETTINGS:
                doResetEqSettings(flow);
                result = true;
                break;

            case REPLACE_EQ_SETTINGS:
                doReplaceEqSettings(flow);
                result = true;
                break;

            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * A full read clears both the settings cache and the manager's record list, so the rebuild
     * from getEqSettingFlow starts empty. Its result arrives as the GetEqSetting action in
     * onActionCompleted.
     */
    void doGetEqSettings(ControlFlow flow) {
        logger5.d(logTag, "doGetEQSettings-begin");
        peqManager.setRspTimeout(2000);
        logger5.d(logTag, "setRespTimeout-2000");

        if(flow.getCommand() == DeviceControlManager.FlowCommand.GET_ALL_EQ_SETTINGS) {
            settingsList.clear();
            peqManager.peqData.getRecordList().clear();
        }

        peqManager.getEqSettingFlow();
        logger5.d(logTag, "doGetEQSettings-end");
    }

    void doSetEqSettings(ControlFlow flow) {
        logger5.d(logTag, "setAndEnable-begin");
        peqManager.setRspTimeout(10000);
        logger5.d(logTag, "setRespTimeout-10000");

        // The flow params must hold a Boolean SaveOrNot and an Integer CategoryId; a missing entry
        // throws on unboxing. setEQSetting always puts both.
        saveToDevice = (Boolean) flow.getParams().get("SaveOrNot");
        // For earbuds, saving is cancelled while the manager's busy flag is false.
        if ((DeviceControlManager.getInstance().getDeviceType() == DeviceType.EARBUDS) && saveToDevice && !DeviceControlManager.getInstance().busy) {
            logger5.d(logTag, "doSetEQSettings: partner is not exist.");
            updateResult(LorvevelStatusCode.操作已被取消, null);
            return;
        }

        // categoryId ranges: 0 selects group 0. Values 1 to 100 select an existing record by
        // category. Values 101 to 104 are custom slots: with a payload they are written, and
        // without a payload and without saving an existing record is selected; without a payload
        // and with saving they are cancelled. Any other value above 100 is cancelled.
        int categoryId = (Integer) flow.getParams().get("CategoryId");
        LorvevelEQPayload eqPayload = (LorvevelEQPayload) flow.getParams().get("Payload");

        // Cleared so that a cancelled path leaves no settings from an earlier flow to report.
        currentSettings = null;
        if (categoryId > 100) {
            if ((categoryId > 100) && (categoryId < 105) && (eqPayload != null)) {
                // Every listed rate must be supported before any is applied: one unknown rate
                // cancels the whole flow. Each map value is the rate itself, so 44100 maps R441 to
                // 44100.0.
                if (eqPayload.getAllSampleRates() != null) {
                    int[] sampleRates = eqPayload.getAllSampleRates();
                    Map<SamplingRate, Double> map = new HashMap<SamplingRate, Double>();
                    for (int i = 0; i < sampleRates.length; i++) {
                        SamplingRate sr = toSampleRateEnum(sampleRates[i]);
                        if (sr != null) {
                            map.put(sr, (double) sampleRates[i]);
                        } else {
                            logger5.d(logTag, "SampleRate not support: " + sampleRates[i]);
                            updateResult(LorvevelStatusCode.操作已被取消, null);
                            return;
                        }
                    }
                    peqManager.setSamplingRates(map);
                } else {
                    SamplingRate sr = toSampleRateEnum(eqPayload.getSampleRate());
                    if (sr != null) {
                        peqManager.addSamplingRate(sr, (double) eqPayload.getSampleRate());
                    } else {
                        logger5.d(logTag, "SampleRate not support: " + eqPayload.getSampleRate());
                        updateResult(LorvevelStatusCode.操作已被取消, null);
                        return;
                    }
                }

                // Reuses the cached entry for this category, so the new payload set below changes
                // the cache in place. A new entry starts with status 0 and enters the cache only
                // when saving.
                for (LorvevelEQSettings settings : settingsList) {
                    if (settings.getCategoryId() == categoryId) {
                        currentSettings = settings;
                        break;
                    }
                }
                if (currentSettings == null) {
                    currentSettings = new LorvevelEQSettings();
                    currentSettings.setCategoryId(categoryId);
                    currentSettings.setStatus(0);
                    if (saveToDevice) {
                        settingsList.add(currentSettings);
                    }
                }
                currentSettings.setEqPayload(eqPayload);

                // Maps custom categories 101 to 104 onto ids 0 to 3; for example 102 gives 1.
                byte peqId = (byte) (categoryId - 100 - 1);

                PeqUiExtData uiExtData = buildUiExtData(categoryId, eqPayload);

                // An absent category (-1) is given the slot after the existing records; with 3
                // records it becomes index 4.
                byte peqIndex = (byte) peqManager.peqData.findRecordIndex(categoryId);
                if (peqIndex == -1) {
                    peqIndex = (byte) (peqManager.peqData.getRecordCount() + 1);
                }
                logger5.d(logTag, "doSetEQSettings: categoryId=" + categoryId);

                // Completion arrives as the UpdateAndSave action, which reports currentSettings.
                peqManager.updateAndSave(peqId, buildPeqData(eqPayload), uiExtData, getDeviceRole(), saveToDevice, peqIndex);
            } else if ((categoryId > 100) && (categoryId < 105) && (eqPayload == null)) {
                // 未保存时直接启用设备上已存在的EQ
                if (!saveToDevice) {
                    // findRecordIndex returns a 1-based position, so it must be at most the cache
                    // size for the lookup below to hit an entry.
                    if ((peqManager.peqData.findRecordIndex(categoryId) != -1) && (peqManager.peqData.findRecordIndex(categoryId) <= settingsList.size())) {
                        byte peqIndex = (byte) peqManager.peqData.findRecordIndex(categoryId);
                        logger5.d(logTag, "peqIndex is " + peqIndex);
                        logger5.d(logTag, "mEqSettingList size is " + settingsList.size());
                        // The cache must already hold records in device order, as filled by a full
                        // read, for this index - 1 lookup; a record beyond it is cancelled.
                        currentSettings = settingsList.get(peqIndex - 1);

                        // Completion arrives as the SetPEQGroupIdx action, which reports the
                        // cached settings picked here.
                        peqManager.setPeqGroupIndex(peqIndex);
                    } else {
                        logger5.d(logTag, "EQ index is not exist, please save EQ data first.");
                        updateResult(LorvevelStatusCode.操作已被取消, null);
                    }
                } else {
                    logger5.d(logTag, "The eqPayload should not be null when saving.");
                    updateResult(LorvevelStatusCode.操作已被取消, null);
                }
            } else {
                logger5.d(logTag, "EQ index range is 0~104, and the eqPayload should not be null if index is 101~104");
                updateResult(LorvevelStatusCode.操作已被取消, null);
            }
        } else {
            // Category 0 needs no cache entry: a new settings object with running status 1 is
            // reported, and group 0 is selected.
            if (categoryId == 0) {
                currentSettings = new LorvevelEQSettings();
                currentSettings.setCategoryId(0);
                currentSettings.setStatus(1);

                peqManager.setPeqGroupIndex((byte) 0);
            } else {
                // Preset categories must already be in both the record list and the cache; for
                // example, with 3 cached entries a record index of 4 is cancelled.
                int realIndex = peqManager.peqData.findRecordIndex(categoryId);
                if ((realIndex < 0) || (realIndex > settingsList.size())) {
                    logger5.d(logTag, "EQ index is invalid");
                    updateResult(LorvevelStatusCode.操作已被取消, null);
                    return;
                } else {
                    logger5.d(logTag, "peqIndex is " + realIndex);
                    logger5.d(logTag, "mEqSettingList size is " + settingsList.size());
                    // The record index is 1-based, so record 3 reads cache position 2.
                    currentSettings = settingsList.get(realIndex - 1);

                    peqManager.setPeqGroupIndex((byte) realIndex);
                }
            }
        }
        logger5.d(logTag, "setAndEnable-end");
    }

    /**
     * A replace runs as a chain of actions: swapPeqGroups completes as ReplacePEQSetting, which
     * reads the source's UI extension data. That completes as ReadUiExtData, which writes it back
     * with the target index. The last step, UpdateUiExtData, rearranges the cache and ends the
     * flow.
     */
    void doReplaceEqSettings(ControlFlow flow) {
        logger5.d(logTag, "doReplaceEQSettings-begin");
        peqManager.setRspTimeout(2000);
        logger5.d(logTag, "setRespTimeout-2000");

        // Earbuds cancel the replace while the manager's busy flag is false, whatever the
        // categories.
        if ((DeviceControlManager.getInstance().getDeviceType() == DeviceType.EARBUDS) && !DeviceControlManager.getInstance().busy) {
            logger5.d(logTag, "doSetEQSettings: partner is not exist.");
            updateResult(LorvevelStatusCode.操作已被取消, null);
            return;
        }

        sourceCategoryId = (Integer) flow.getParams().get("CategoryId");
        targetCategoryId = (Integer) flow.getParams().get("CategoryIdTo");

        int sourceIndex = peqManager.peqData.findRecordIndex(sourceCategoryId);
        this.targetIndex = peqManager.peqData.findRecordIndex(targetCategoryId);

        if ((sourceIndex < 0) || (this.targetIndex < 0)) {
            logger5.d(logTag, "EQ index is invalid");
            updateResult(LorvevelStatusCode.操作已被取消, null);
            return;
        }

        // getRecord takes a 0-based position while findRecordIndex returns a 1-based one; a source
        // found at index 2 reads record 1.
        replaceIndex = peqManager.peqData.getRecord(sourceIndex - 1).uiIndex;

        peqManager.swapPeqGroups(sourceCategoryId, this.targetIndex);

        if (sourceIndex > 100) {
            logger5.d(logTag, "EQ index range is 0~104, and the eqPayload should not be null if index is 101~104");
            updateResult(LorvevelStatusCode.操作已被取消, null);
        }

        logger5.d(logTag, "doReplaceEQSettings-end");
    }

    /**
     * Stores the category for onLoadBackupPeqSubContent, which resets that category's record; the
     * reset completes as the ResetPEQSetting action.
     */
    void doResetEqSettings(ControlFlow flow) {
        if ((DeviceControlManager.getInstance().getDeviceType() == DeviceType.EARBUDS) && !DeviceControlManager.getInstance().busy) {
            logger5.d(logTag, "均衡器重置: 副耳设备不存在。");
            updateResult(LorvevelStatusCode.操作已被取消, null);
            return;
        }

        peqManager.setRspTimeout(2000);
        logger5.d(logTag, "setRespTimeout-2000");

        int categoryId = (Integer) flow.getParams().get("CategoryId");
        this.categoryId = categoryId;
        peqManager.queueStop();
    }

    /**
     * Always yields 10 bands. The first bandCount params are enabled, and the other params and any
     * slots past the list are zeroed, disabled bands. Bandwidth is frequency / Q, so 1000 Hz at Q
     * 2 gives 500. A Q of 0 gives an infinite or NaN width under float division.
     */
    private PeqBandSet buildPeqData(LorvevelEQPayload eqPayload) {
        PeqBand[] bands = new PeqBand[10];
        List<LorvevelEQPayload.EQIDParam> iirParamList = eqPayload.getIirParams();
        for (int i = 0; i < iirParamList.size(); i++) {
            float frequency = ((LorvevelEQPayload.EQIDParam) iirParamList.get(i)).getFrequency();
            float q = ((LorvevelEQPayload.EQIDParam) iirParamList.get(i)).getQValue();
            float bandWidth = frequency / q;
            float gain = ((LorvevelEQPayload.EQIDParam) iirParamList.get(i)).getGainValue();

            if (i < eqPayload.getBandCount()) {
                bands[i] = new PeqBand(frequency, bandWidth, gain, (byte) 1);
            } else {
                bands[i] = new PeqBand(0.0f, 0.0f, 0.0f, (byte) 0);
            }
        }

        for (int i = iirParamList.size(); i < 10; i++) {
            bands[i] = new PeqBand(0.0f, 0.0f, 0.0f, (byte) 0);
        }

        PeqBandSet peqBandSet = new PeqBandSet(bands);
        // Only the left gain goes into the band set.
        peqBandSet.setLeftGain(eqPayload.getLeftGain());

        return peqBandSet;
    }

    /**
     * With a list of rates, the stored value is a bit mask with one bit per SamplingRate ordinal.
     * A single rate is stored as its raw Hz value, which toSampleRateArray tells apart because
     * masks stay below 8000. doSetEqSettings has already cancelled unsupported rates, so each
     * lookup here finds an enum.
     */
    private PeqUiExtData buildUiExtData(int categoryId, LorvevelEQPayload eqPayload) {
        PeqUiExtData uiData = new PeqUiExtData();

        uiData.setCategoryId(categoryId);
        uiData.setIndex(eqPayload.getIndex());

        if (eqPayload.getAllSampleRates() != null) {
            int[] sampleRates = eqPayload.getAllSampleRates();
            int srBits = 0;
            for (int i = 0; i < sampleRates.length; i++) {
                int sr = sampleRates[i];
                srBits |= 1 << toSampleRateEnum(sr).ordinal();
            }
            uiData.setSampleRates(srBits);
        } else {
            uiData.setSampleRates(eqPayload.getSampleRate());
        }
        uiData.setBandCount((short) eqPayload.getBandCount());
        uiData.setLeftGain(eqPayload.getLeftGain());
        return uiData;
    }

    /**
     * The index is the 1-based record position; the settings take that record's category, and
     * their status is 1 only when the position is the running one.
     */
    private LorvevelEQSettings buildSettings(int index, PeqBandSet peqBandSet) {
        int peqIndex = peqManager.peqData.getRecord(index - 1).categoryId;

        LorvevelEQSettings eqSettings = new LorvevelEQSettings();
        eqSettings.setCategoryId(peqIndex);
        if (index == currentIndex) {
            eqSettings.setStatus(1);
        } else {
            eqSettings.setStatus(0);
        }
        LorvevelEQPayload eqPayload = convertToEqPayload(peqBandSet);
        int sr = eqPayload.getSampleRate();
        int[] sampleRates = toSampleRateArray(sr);
        eqPayload.setAllSampleRates(sampleRates);


        // When the stored rate is a mask, the single reported rate is the first listed rate other
        // than 44100 and 48000 in a three-rate list, else 44100. For example, [44100, 48000,
        // 96000] gives 96000, and [44100, 48000] gives 44100.
        if (eqPayload.getSampleRate() < SamplingRate.R8.getSampleRateValue()) {
            sr = SamplingRate.R441.getSampleRateValue();
            if (sampleRates.length == 3) {
                for(int i=0; i<sampleRates.length; i++) {
                    if((sampleRates[i] != SamplingRate.R441.getSampleRateValue()) &&
                            (sampleRates[i] != SamplingRate.R48.getSampleRateValue())) {
                        sr = sampleRates[i];
                        break;
                    }
                }
            }
            eqPayload.setSampleRate(sr);
        }
        eqSettings.setEqPayload(eqPayload);

        return eqSettings;
    }

    /**
     * Resumes a full read where the cache stops. Preset records get blank settings. The first
     * custom record starts a UI-data read and stops the loop, and that read's LoadUiData
     * completion calls back here to go on. Example: records with categories [5, 102, 7] and an
     * empty cache give a blank for 5, then a read for 102; on re-entry the count is 2 of 3, so 7
     * gets a blank and, as the last record, triggers the report.
     */
    private void getAllEqPayload() {
        logger5.d(logTag, "getAllEqPayload()");
        int count = settingsList.size();
        // A cache already as long as the record count, including an empty device with count 0, is
        // reported at once.
        if (count >= totalCount) {
            notifyAllSettings();
        } else {
            for (int i = count; i < peqManager.peqData.getRecordCount(); i++) {
                EqRecord record = peqManager.peqData.getRecord(i);
                int categorId = record.categoryId;
                if (categorId > 100) {
                    startReadThread(record.uiIndex);
                    break;
                } else {
                    LorvevelEQSettings settings = createBlankSettings(categorId);
                    settingsList.add(settings);
                    // Reaching the last record through preset entries is the only place inside the
                    // loop where the list is reported.
                    if (i == peqManager.peqData.getRecordCount() - 1) {
                        notifyAllSettings();
                    }
                }
            }
        }
    }

    /**
     * loadUiData runs on its own thread; its results come back through onLoadPeqUiData,
     * onLoadPeqUiExtData and the LoadUiData action.
     */
    private void startReadThread(int uiIndex) {
        ReadThread thread = new ReadThread(uiIndex);
        thread.start();
    }

    /**
     * Earbuds use the DUAL role and every other device type uses AGENT; every PeqManager call here
     * passes this role.
     */
    private PeqManager.PeqRole getDeviceRole() {
        return DeviceControlManager.getInstance().getDeviceType() == DeviceType.EARBUDS ? PeqManager.PeqRole.DUAL : PeqManager.PeqRole.AGENT;
    }

    /**
     * Most handlers only log when no flow is running; onActionError still ends through
     * updateResult.
     */
    private PeqCallback flowCallback = new PeqCallback() {
        @Override
        public void onResponseTimeout(String paramString) {
            logger5.d(logTag, "onResponseTimeout: " + paramString);

            if (DeviceControlManager.runningFlow == null) {
                logger5.d(logTag, "LorvevelSDK.mRunningFlow == null");
            } else {
                LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
                lorvevelBaseMsg.setMessageId(DeviceControlManager.runningFlow.getMessageId());
                logger5.d(logTag, "RunningFlow: " + DeviceControlManager.runningFlow.getCommand());
                updateResult(LorvevelStatusCode.链接超时, lorvevelBaseMsg);
            }
        }

        @Override
        public void onLoadPeqUiData(PeqBandSet bandSet) {
            logger5.d(logTag, "OnLoadPeqUiData");
            PeqBandSet peqBandSet = bandSet;

            if (DeviceControlManager.runningFlow == null) {
                logger5.d(logTag, "LorvevelSDK.mRunningFlow == null");
            } else {
                if (peqBandSet == null) {
                    updateResult(LorvevelStatusCode.获取状态失败, null);
                } else {
                    if (DeviceControlManager.runningFlow.getCommand() == DeviceControlManager.FlowCommand.GET_ALL_EQ_SETTINGS) {
                        int index = settingsList.size() + 1;
                        currentSettings = buildSettings(index, peqBandSet);
                        settingsList.add(currentSettings);
                    } else {
                        currentSettings = buildSettings(currentIndex, peqBandSet);
                        currentSettings.setStatus(1);
                    }
                }
            }
        }

        @Override
        public void onLoadPeqUiExtData(PeqUiExtData uiExtData) {
            logger5.d(logTag, "OnLoadPeqUiExtData");

            if (DeviceControlManager.runningFlow == null) {
                logger5.d(logTag, "LorvevelSDK.mRunningFlow == null");
            } else {
                if (uiExtData == null) {
                    updateResult(LorvevelStatusCode.获取状态失败, null);
                } else {
                    currentSettings.setCategoryId(uiExtData.getCategoryId());
                    currentSettings.getEqPayload().setIndex(uiExtData.getIndex());

                    currentSettings.getEqPayload().setSampleRate(uiExtData.getSampleRate());
                    int[] sampleRates = toSampleRateArray(currentSettings.getEqPayload().getSampleRate());
                    currentSettings.getEqPayload().setAllSampleRates(sampleRates);

                    // Same single-rate choice as buildSettings: a mask resolves to the non-44100,
                    // non-48000 rate of a three-rate list, else 44100.
                    if (uiExtData.getSampleRate() < SamplingRate.R8.getSampleRateValue()) {
                        int sr = SamplingRate.R441.getSampleRateValue();
                        if (sampleRates.length == 3) {
                            for(int i=0; i<sampleRates.length; i++) {
                                if((sampleRates[i] != SamplingRate.R441.getSampleRateValue()) &&
                                        (sampleRates[i] != SamplingRate.R48.getSampleRateValue())) {
                                    sr = sampleRates[i];
                                    break;
                                }
                            }
                        }
                        currentSettings.getEqPayload().setSampleRate(sr);
                    }
                    currentSettings.getEqPayload().setBandCount(uiExtData.getBandCount());
                    currentSettings.getEqPayload().setLeftGain((float) uiExtData.getGain());
                    currentSettings.getEqPayload().setRightGain((float) uiExtData.getGain());
                    currentSettings.getEqPayload().setCalibration(0.0f);
                }
            }
        }

        @Override
        public void onLoadBackupPeqSubContent() {
            logger5.d(logTag, "OnLoadBackupPeqSubContent");

            if (DeviceControlManager.runningFlow == null) {
                logger5.d(logTag, "LorvevelSDK.mRunningFlow == null");
            } else {
                // Resets the record found for the category stored by doResetEqSettings.
                peqManager.resetPeqSetting(peqManager.peqData.findRecordIndex(categoryId), getDeviceRole());
            }
        }

        @Override
        public void onActionCompleted(PeqManager.PeqCommand action) {
            logger5.d(logTag, "OnActionCompleted");

            if (action == null) {
                logger5.d(logTag, "action == null");
                return;
            }
            logger5.d(logTag, "OnActionCompleted: " + action);

            if (DeviceControlManager.runningFlow == null) {
                logger5.d(logTag, "LorvevelSDK.mRunningFlow == null");
            } else {
                LorvevelBaseMsg lorvevelBaseMsg;
                switch (action) {
                    // A running-EQ read ends the flow here with currentSettings; a full read goes
                    // on with the next record.
                    case LoadUiData:
                        switch (DeviceControlManager.runningFlow.getCommand()) {
                            case GET_RUNNING_EQ_SETTINGS:
                                LinkedList<LorvevelEQSettings> settingList2 = new LinkedList<LorvevelEQSettings>();
                                settingList2.add(currentSettings);
                                lorvevelBaseMsg = new LorvevelEQStatusMsg(settingList2);
                                if (DeviceControlManager.runningFlow.getCommand() == DeviceControlManager.FlowCommand.SET_EQ_SETTINGS) {
                                    lorvevelBaseMsg.setMessageId(LorvevelMessageID.均衡器信息);
                                } else {
                                    lorvevelBaseMsg.setMessageId(LorvevelMessageID.均衡器运行状态);
                                }
                                updateResult(LorvevelStatusCode.状态获取成功, lorvevelBaseMsg);
                                return;
                            case GET_ALL_EQ_SETTINGS:
                                getAllEqPayload();
                                break;
                        }
                        break;
                    // Parses the fresh record list and refreshes totalCount and currentIndex
                    // before either read path uses them.
                    case GetEqSetting:
                        peqManager.parseEqRecordList();
                        totalCount = peqManager.peqData.getRecordCount();
                        currentIndex = peqManager.getPeqStatus();
                        switch (DeviceControlManager.runningFlow.getCommand()) {
                            case GET_RUNNING_EQ_SETTINGS:
                                // When no record is found, blank settings under the running index
                                // are reported.
                                EqRecord record = peqManager.peqData.getRecord(currentIndex - 1);
                                LorvevelBaseMsg lorvevelBaseMsg2;
                                LinkedList<LorvevelEQSettings> settingList;
                                if (record == null) {
                                    LorvevelEQSettings runningSettings = createBlankSettings(currentIndex);
                                    settingList = new LinkedList<LorvevelEQSettings>();
                                    settingList.add(runningSettings);
                                    lorvevelBaseMsg2 = new LorvevelEQStatusMsg(settingList);
                                    lorvevelBaseMsg2.setMessageId(LorvevelMessageID.均衡器运行状态);
                                    updateResult(LorvevelStatusCode.状态获取成功, lorvevelBaseMsg2);
                                } else {
                                    // A custom running preset needs its UI data read first, and
                                    // the flow ends at the following LoadUiData.
                                    if (record.categoryId > 100) {
                                        startReadThread(record.uiIndex);
                                    } else {
                                        // 如果狀態為非自定義時回傳空資料
                                        LorvevelEQSettings runningSettings = createBlankSettings(record.categoryId);

                                        settingList = new LinkedList<LorvevelEQSettings>();
                                        settingList.add(runningSettings);
                                        lorvevelBaseMsg2 = new LorvevelEQStatusMsg(settingList);
                                        lorvevelBaseMsg2.setMessageId(LorvevelMessageID.均衡器运行状态);
                                        updateResult(LorvevelStatusCode.状态获取成功, lorvevelBaseMsg2);
                                    }
                                }
                                return;
                            case GET_ALL_EQ_SETTINGS:
                                getAllEqPayload();
                                break;
                        }
                        break;
                    // Both the group switch and the update-and-save report the currentSettings
                    // chosen in doSetEqSettings, after refreshing the record count and running
                    // index.
                    case SetPEQGroupIdx:
                    case UpdateAndSave:
                        peqManager.parseEqRecordList();
                        totalCount = peqManager.peqData.getRecordCount();
                        currentIndex = peqManager.getPeqStatus();

                        LinkedList<LorvevelEQSettings> data = new LinkedList<>();
                        data.add(currentSettings);

                        lorvevelBaseMsg = new LorvevelEQStatusMsg(data);
                        lorvevelBaseMsg.setMessageId(LorvevelMessageID.均衡器信息);
                        updateResult(LorvevelStatusCode.状态获取成功, lorvevelBaseMsg);
                        break;
                    case ResetPEQSetting:
                        lorvevelBaseMsg = new LorvevelBaseMsg();
                        lorvevelBaseMsg.setMessageId(LorvevelMessageID.更改均衡配置状态);
                        // The success status is reported with no message.
                        updateResult(LorvevelStatusCode.状态获取成功, null);
                        break;
                    case ReplacePEQSetting:
                        // Second step of the replace chain: reads the source record's UI extension
                        // data.
                        peqManager.readUiExtData(replaceIndex, getDeviceRole());
                        break;
                    case ReadUiExtData:
                        // Third step: takes the extension data now held in peqData, sets its index
                        // to the target record index and writes it to the source's UI slot.
                        PeqUiExtData uiExtData = peqManager.peqData.createUiExtData();
                        uiExtData.setIndex(targetIndex);
                        peqManager.updateUiExtData(replaceIndex, uiExtData, getDeviceRole());
                        break;
                    case UpdateUiExtData:
                        // The source settings take over the target slot with 1-based index toIndex
                        // + 1 and inherit running status 1 from the settings they replace. The
                        // source position is then removed. A cache without both settings (no full
                        // read yet) is left as it is, and a blank preset entry has no payload.
                        int fromIndex = indexOfCategory(sourceCategoryId);
                        int toIndex = indexOfCategory(targetCategoryId);

                        if ((fromIndex >= 0) && (toIndex >= 0)) {
                            LorvevelEQSettings settings = settingsList.get(fromIndex);
                            LorvevelEQSettings toSettings = settingsList.get(toIndex);
                            if ((toSettings.getStatus() == 1)) {
                                settings.setStatus(1);
                            }
                            if (settings.getEqPayload() != null) {
                                settings.getEqPayload().setIndex(toIndex + 1);
                            }
                            // For example, a cache [A, B, C] with from 0 and to 2 becomes [A, B,
                            // A] after the set and [B, A] after the removal, so the target's old
                            // settings drop out.
                            settingsList.set(toIndex, settings);

                            settingsList.remove(fromIndex);
                        }
                        LorvevelBaseMsg lorvevelBaseMsg2 = new LorvevelBaseMsg();
                        lorvevelBaseMsg2.setMessageId(LorvevelMessageID.重启均衡器状态);
                        updateResult(LorvevelStatusCode.状态获取成功, lorvevelBaseMsg2);
                        break;
                }
            }
        }

        @Override
        public void onActionError(PeqManager.PeqCommand action) {
            logger5.d(logTag, "OnActionError: " + action);

            LorvevelBaseMsg lorvevelBaseMsg = null;
            if (DeviceControlManager.runningFlow == null) {
                logger5.d(logTag, "LorvevelSDK.mRunningFlow == null");
            } else {
                logger5.d(logTag, "RunningFlow: " + DeviceControlManager.runningFlow.getCommand());

                lorvevelBaseMsg = new LorvevelBaseMsg();
                lorvevelBaseMsg.setMessageId(DeviceControlManager.runningFlow.getMessageId());
            }
            updateResult(LorvevelStatusCode.获取状态失败, lorvevelBaseMsg);

        }
    };

    @Override
    public PeqManager getLorvevelPeqMgr() {
        return peqManager;
    }

    public LorvevelDevice getDevice() {
        return device;
    }

    @Override
    public void getAllEQSettings(LorvevelDeviceListener listener) {
        // Each request method only queues a flow and returns. The listener later receives onRead
        // for the two reads and onChanged for set, reset and replace.
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.GET_ALL_EQ_SETTINGS, LorvevelMessageID.均衡器信息, listener);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    @Override
    public void getRunningEQSetting(LorvevelDeviceListener listener) {
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.GET_RUNNING_EQ_SETTINGS, LorvevelMessageID.均衡器运行状态, listener);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    /**
     * The three params are read back by key in doSetEqSettings, so the key strings must match
     * there.
     */
    @Override
    public void setEQSetting(int categoryId, LorvevelEQPayload payload, boolean saveOrNot, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("CategoryId", categoryId);
        params.put("Payload", payload);
        params.put("SaveOrNot", saveOrNot);

        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.SET_EQ_SETTINGS, LorvevelMessageID.均衡器信息, params, listener);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    @Override
    public void resetEQSetting(int category, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("CategoryId", category);
        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.RESET_EQ_SETTINGS, LorvevelMessageID.重启均衡器状态, params, listener);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    /**
     * The first category is the source of the replace and categoryIdTo is the target.
     */
    @Override
    public void replaceEQSetting(int categoryId, int categoryIdTo, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("CategoryId", categoryId);
        params.put("CategoryIdTo", categoryIdTo);

        ControlFlow flow = new ControlFlow(DeviceControlManager.FlowCommand.REPLACE_EQ_SETTINGS, LorvevelMessageID.更改均衡配置状态, params, listener);
        DeviceControlManager.getInstance().addFlow(flow);
    }

    /**
     * Only seven Hz values map to an enum; any other value, such as 22050, returns null, and
     * callers treat null as unsupported.
     */
    SamplingRate toSampleRateEnum(int sampleRate) {
        SamplingRate sr = null;
        switch (sampleRate) {
            case 8000:
                sr = SamplingRate.R8;
                break;
            case 16000:
                sr = SamplingRate.R16;
                break;
            case 32000:
                sr = SamplingRate.R32;
                break;
            case 44100:
                sr = SamplingRate.R441;
                break;
            case 48000:
                sr = SamplingRate.R48;
                break;
            case 88200:
                sr = SamplingRate.R882;
                break;
            case 96000:
                sr = SamplingRate.R96;
                break;
        }
        return sr;
    }

    /**
     * A Hz value always yields 44100 and 48000 first, plus the value itself when it differs; for
     * example 96000 gives [44100, 48000, 96000] and 48000 gives [44100, 48000]. A mask of 0 gives
     * an empty array.
     */
    int[] toSampleRateArray(int sampleRate) {
        int[] array = null;
        LinkedList<Integer> list = new LinkedList<Integer>();
        // values below 8000 are a bit mask of SamplingRate ordinals
        if (sampleRate < SamplingRate.R8.getSampleRateValue()) {
            for (short i = 0; i <= SamplingRate.R96.ordinal(); i++) {
                if (((1 << i) & sampleRate) != 0) {
                    list.add(SamplingRate.valueOf(i).getSampleRateValue());
                }
            }
        } else {
            list.add(SamplingRate.R441.getSampleRateValue());
            list.add(SamplingRate.R48.getSampleRateValue());

            if((sampleRate != SamplingRate.R441.getSampleRateValue()) &&
                    (sampleRate != SamplingRate.R48.getSampleRateValue())) {
                list.add(sampleRate);
            }
        }
        array = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    /**
     * Returns the first 0-based cache position holding the category, or -1 when none does.
     */
    private int indexOfCategory(int categoryId) {
        for (int i = 0; i < settingsList.size(); i++) {
            if (settingsList.get(i).getCategoryId() == categoryId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Blank settings carry only a category and a status, with no payload; the status is 1 when the
     * given id equals currentIndex.
     */
    private LorvevelEQSettings createBlankSettings(int categoryId) {
        LorvevelEQSettings blankSettings = new LorvevelEQSettings();
        blankSettings.setCategoryId(categoryId);
        if (categoryId == currentIndex) {
            blankSettings.setStatus(1);
        } else {
            blankSettings.setStatus(0);
        }
        return blankSettings;
    }

    /**
     * The reported list is a separate copy, so later cache edits do not change it, although the
     * settings objects are shared.
     */
    private void notifyAllSettings() {
        logger5.d(logTag, "notifyGetAllEqPayload()");
        LinkedList<LorvevelEQSettings> data = new LinkedList<LorvevelEQSettings>();
        data.addAll(settingsList);

        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelEQStatusMsg(data);
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.均衡器信息);
        updateResult(LorvevelStatusCode.状态获取成功, lorvevelBaseMsg);
    }

    /**
     * Tries the manager's lock at once, then waits up to 3000 ms. The result goes out only when
     * the lock is held and a flow is running, and a failed or interrupted wait is just logged.
     */
    private void updateResult(LorvevelStatusCode statusCode, LorvevelBaseMsg lorvevelBaseMsg) {
        logger5.d(logTag, "updateResult");
        try {
            if ((DeviceControlManager.lock.tryLock() || DeviceControlManager.lock.tryLock(3000, TimeUnit.MILLISECONDS))
                    && DeviceControlManager.runningFlow != null) {
                dispatchResult(DeviceControlManager.runningFlow, statusCode, lorvevelBaseMsg);
            }
        } catch (Exception e) {
            logger5.e(e);
        } finally {
            // Unlocks only if this thread took the lock, so a timed-out wait does not throw on
            // unlock.
            if (DeviceControlManager.lock.isHeldByCurrentThread()) DeviceControlManager.lock.unlock();
        }

        // Runs whether or not a result went out, so the queue moves on after every updateResult.
        DeviceControlManager.getInstance().runNextFlow();
    }

    /**
     * Each result gets its own thread, so listeners may run after runNextFlow has started the next
     * flow; exceptions from listeners are logged.
     */
    private void dispatchResult(final ControlFlow aFlow, final LorvevelStatusCode aStatus, final LorvevelBaseMsg aMsg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DeviceControlManager.FlowCommand cmd = aFlow.getCommand();

                    switch (cmd) {
                        case GET_ALL_EQ_SETTINGS:
                        case GET_RUNNING_EQ_SETTINGS:
                            notifyGlobalRead(aStatus, aMsg);
                            logger5.d(logTag, "updateOnRead: " + aFlow.getCommand());
                            aFlow.getListener().onRead(aStatus, aMsg);
                            break;

                        case SET_EQ_SETTINGS:
                        case REPLACE_EQ_SETTINGS:
                        case RESET_EQ_SETTINGS:
                            notifyGlobalChanged(aStatus, aMsg);
                            logger5.d(logTag, "updateOnChanged: " + aFlow.getCommand());
                            aFlow.getListener().onChanged(aStatus, aMsg);
                            break;
                    }
                } catch (Exception e) {
                    logger5.e(e);
                }
            }
        }).start();
    }

    /**
     * Holds the value passed by startReadThread, which is a record's uiIndex, and hands it to
     * loadUiData; exceptions are logged.
     */
    class ReadThread extends Thread {
        private int categoryId;

        private ReadThread(int categoryId) {
            this.categoryId = categoryId;
        }

        @Override
        public void run() {
            try {
                peqManager.loadUiData(categoryId, getDeviceRole());
            } catch (Exception e) {
                logger5.e(e);
            }
        }
    }
}
