/*
 * Keeps one process-wide map of named PrivateListener objects and forwards each event to all of
 * them. getInstance creates the single instance lazily under a static lock. Adds and clears
 * synchronise on the instance, but the notify methods iterate the ConcurrentHashMap without a
 * lock. A listener added or removed during a notify may or may not be called.
 */
package app.lorvevel.privateproto;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.concurrent.ConcurrentHashMap;

public class PrivateListenerMgr {
    private static PrivateListenerMgr instance = null;
    private static Object lockObject = new Object();

    LorvevelLogger logger = LorvevelLogger.getInstance();
    private ConcurrentHashMap<String, PrivateListener> listeners;

    private PrivateListenerMgr() {
        listeners = new ConcurrentHashMap<>();
    }

    public static PrivateListenerMgr getInstance() {
        synchronized (lockObject) {
            if (instance == null) {
                instance = new PrivateListenerMgr();
            }
        }
        return instance;
    }

    /**
     * Null names and null listeners are ignored, and so is a name already present. The first
     * listener under a name therefore stays until clearListeners runs.
     */
    public void addListener(String listenerName, PrivateListener listener) {
        synchronized(this) {
            if (listenerName == null || listener == null) {
                return;
            }
            if (listeners.containsKey(listenerName)) {
                return;
            }
            logger.d("LorvevelPrivateListenerMgr", "addListener: tag = " + listenerName);
            listeners.put(listenerName, listener);
        }
    }

    /**
     * Removes every listener, whichever caller added it, including the controller's own.
     */
    public void clearListeners() {
        logger.d("LorvevelPrivateListenerMgr", "clearListener");
        synchronized (this) {
            listeners.clear();
            logger.d("LorvevelPrivateListenerMgr", "cleared");
        }
    }

    /**
     * The first argument is passed on unchanged as the index of onCodeDataResp, which the
     * controller reads as 1 or 2.
     */
    public void notifyCodeData(int addr, byte[] codeData) {
        for (var l : listeners.values()) {
            if (l != null)
                l.onCodeDataResp(addr, codeData);
        }
    }

    public void notifyAncSetting(byte[] ancData) {
        for (var l : listeners.values()) {
            if (l != null)
                l.onAncSettingResp(ancData);
        }
    }

    public void notifySuccess(String stageName) {
        for (var l : listeners.values()) {
            if (l != null)
                l.OnRespSuccess(stageName);
        }
    }

    public void notifyCheckResult(String chipResult) {
        for (var l : listeners.values()) {
            if (l != null)
                l.onCheckResult(chipResult);
        }
    }

    public void notifyFlashPage(int startAddr, byte[] flashPageData) {
        for (var l : listeners.values()) {
            if (l != null)
                l.onFlashPageResp(startAddr, flashPageData);
        }
    }

    public void notifyRegister(byte[] registerData) {
        for (var l : listeners.values()) {
            if (l != null)
                l.onRegisterResp(registerData);
        }
    }

    public void notifySha256(int address, byte[] sha256Data) {
        for (var l : listeners.values()) {
            if (l != null)
                l.onSha256Resp(address, sha256Data);
        }
    }

    public void notifyResponseTimeout() {
        for (var l : listeners.values()) {
            if (l != null)
                l.onResponseTimeout();
        }
    }

    public void notifyStopped(String stageName) {
        logger.d("LorvevelPrivateListenerMgr", "onStopped: " + stageName);
        for (var l : listeners.values()) {
            if (l != null)
                l.onStopped(stageName);
        }
    }
}
