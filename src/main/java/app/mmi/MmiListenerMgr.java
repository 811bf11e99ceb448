/*
 * Keeps one process-wide registry of MmiListener callbacks keyed by tag and sends each event to
 * every registered listener. Callers register through addListener, and event sources call the
 * notify methods, some of which log the value first. Each callback runs on the notifying caller's
 * own thread. Listeners sit in a ConcurrentHashMap, so a notify loop can run while another thread
 * adds or clears entries without throwing, and such changes may or may not be seen by the loop in
 * progress.
 */
package app.mmi;

import app.bytes.HexUtils;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.concurrent.ConcurrentHashMap;

public class MmiListenerMgr extends app.listener.MmiListenerMgr {
    /**
     * Lazily created singleton, guarded by instanceLock in getInstance.
     */
    private static MmiListenerMgr instance;
    private static Object instanceLock = new Object();

    LorvevelLogger logger = LorvevelLogger.getInstance();
    private ConcurrentHashMap<String, MmiListener> listeners = new ConcurrentHashMap<>();
    private MmiListenerMgr() {
    }


    /**
     * Every caller passes through the synchronized block, so concurrent first calls build only one
     * instance and each caller sees that instance.
     */
    public static MmiListenerMgr getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new MmiListenerMgr();
            }
        }
        return instance;
    }

    /**
     * A null tag or listener is ignored. A tag that is already present keeps its first listener,
     * so registering again under the same tag does not replace it. The check and the put run under
     * this object's monitor, so two threads adding the same tag cannot both pass the containsKey
     * test.
     */
    public void addListener(String tag, MmiListener listener) {
        synchronized (this) {
            if (tag == null || listener == null) {
                return;
            }
            if (listeners.containsKey(tag)) {
                return;
            }
            logger.d("LorvevelMmiListenerMgr","addListener: tag = " + tag);
            listeners.put(tag, listener);
        }
    }

    /**
     * Removes every registration. MmiMgr.destroy calls this, so later notifications reach no one
     * until listeners are added again.
     */
    @Override
    public void clearListeners() {
        listeners.clear();
    }

    /**
     * type is the simple name of the stage whose reply just reported success.
     */
    public void notifyRespSuccess(String type) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.OnRespSuccess(type);
            }
        }
    }

    public void notifyAutoPowerOffTime(byte status, int timedata) {
        logger.d("LorvevelMmiListenerMgr","notifyAutoPowerOffStatus: status" + HexUtils.toHexByte(status) + ", time = " + timedata);
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onAutoPowerOffTimeStatus(status, timedata);
            }
        }
    }

    public void notifyIrOnOff(byte status) {
        logger.d("LorvevelMmiListenerMgr","notify Ir On Off: " + HexUtils.toHexByte(status));
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onIrOnOff(status);
            }
        }
    }

    public void notifyAutoPowerOffSet(byte status) {
        logger.d("Lorvevel MmiListenerMgr","通知设置自动关机状态：" + HexUtils.toHexByte(status));
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onAutoPowerOffSetStatus(status);
            }
        }
    }

    public void notifySharedModeSet(byte sharedMode) {
        logger.d("LorvevelMmiListenerMgr","通知设置共享模式状态：状态 = " + HexUtils.toHexByte(sharedMode));
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onShareModeSetStatus(sharedMode);
            }
        }
    }

    public void notifySharedModeStatus(byte status) {
        logger.d("LorvevelMmiListenerMgr","通知共享模式状态：状态 = " + HexUtils.toHexByte(status));
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onShareModeStatus(status);
            }
        }
    }

    public void notifyTouchSwitch(byte status) {
        logger.d("LorvevelMmiListenerMgr","通知触摸开关：" + HexUtils.toHexByte(status));
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onTouchSwitchStatus(status);
            }
        }
    }

    /**
     * Forwards the pair unchanged; MmiMgr has already added 200 to the module index before
     * calling.
     */
    public void notifyDeviceStatus(int moduleId, int statusCode) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onIntPair(moduleId, statusCode);
            }
        }
    }

    public void notifyResponseTimeout() {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onResponseTimeout();
            }
        }
    }

    /**
     * type is the simple name of the stage that failed or timed out when the run was stopped.
     */
    public void notifyStopped(String type) {
        logger.d("LorvevelMmiListenerMgr","停止：" + type);
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onStopped(type);
            }
        }
    }



}
