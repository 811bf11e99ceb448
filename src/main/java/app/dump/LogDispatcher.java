/*
 * Fans out parser and device events to every registered LogListener through one process-wide
 * instance, created lazily by getInstance. Listeners are stored under string keys. Add, remove and
 * clear lock on the dispatcher, but the broadcast methods iterate the ConcurrentHashMap without
 * that lock, so a listener added or removed during a broadcast may or may not be called. Each
 * callback runs synchronously on the thread that called the broadcast method. A listener whose key
 * contains OnlineLogTabFragment is skipped by status and log-line broadcasts and is reached
 * directly through sendToOnlineTab.
 */
package app.dump;

import app.dump.stage.DumpType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LogDispatcher {
    private static LogDispatcher instance;
    private static Object lock = new Object();
    private ConcurrentHashMap<String,LogListener> listeners;


    private LogDispatcher(){
        listeners = new ConcurrentHashMap<>();

    }

    /**
     * The static lock ensures creation happens once, even when several threads make the first call
     * at the same time.
     */
    public static LogDispatcher getInstance(){
        synchronized (lock) {
            if (instance == null) {
                instance = new LogDispatcher();
            }
        }
        return instance;
    }

    /**
     * Null keys or listeners are ignored, and a key that is already registered keeps its first
     * listener; to replace a listener, call removeListener first.
     */
    public void addListener(String key, LogListener listener) {
        synchronized (this) {
            if (key == null || listener == null) {
                return;
            }
            if (listeners.containsKey(key)) {
                return;
            }
            listeners.put(key, listener);
        }
    }


    public void removeListener(String key) {
        synchronized (this) {
            if (key == null) {
                return;
            }
            listeners.remove(key);

        }
    }
    /**
     * Removing keys while iterating is allowed because ConcurrentHashMap iterators do not throw on
     * concurrent change.
     */
    public void clearListeners(){
        synchronized (this){
            for(String key:listeners.keySet()){
                listeners.remove(key);
            }
        }
    }

    public void notifyRespSuccess(String data) {
        for(LogListener listener:listeners.values()){
            if(listener!=null) {
                listener.OnRespSuccess(data);
            }
        }
    }

    /**
     * Skips every listener whose key contains OnlineLogTabFragment anywhere, so a key such as
     * OnlineLogTabFragment_2 is skipped too.
     */
    public void broadcastStatus(String data){
        for(Map.Entry<String,LogListener> entry:listeners.entrySet()){
            if(entry!=null && !entry.getKey().contains("OnlineLogTabFragment")) {
                entry.getValue().onStatus(data);
            }
        }
    }
    public void broadcastCpuFilter(byte b1,byte b2,byte b3){
        for(LogListener listener:listeners.values()){
            if(listener!=null) {
                listener.onCpuFilter(b1,b2,b3);
            }
        }
    }

    public void broadcastMiniDumpStatus(byte b1){
        for(LogListener listener:listeners.values()){
            if(listener!=null) {
                listener.onMiniDumpStatus(b1);
            }
        }
    }
    /**
     * Every listener receives the same array reference, so a listener that modifies it changes
     * what later listeners see.
     */
    public void onModuleLogInfo(byte[] data,boolean enabled){
        for(LogListener listener:listeners.values()){
            if(listener!=null) {
                listener.onModuleLogInfo(data, enabled);
            }
        }
    }

    public void onDumpRegionInfo(int start,int end,DumpType type){
        for(LogListener listener:listeners.values()){
            if(listener!=null) {
                listener.onDumpRegionInfo(start,end,type);
            }
        }
    }
    public void onOfflineLogStatus(byte b){
        for(LogListener listener:listeners.values()){
            if(listener!=null) {
                listener.onOfflineLogStatus(b);
            }
        }
    }
    public void onStageError(String key,String value){
        for(LogListener listener:listeners.values()){
            if(listener!=null) {
                listener.onStageError(key,value);
            }
        }
    }

    public void broadcastError(String data) {
        for(LogListener listener:listeners.values()){
            if(listener!=null) {
                listener.onMessage(data);
            }
        }
    }

    public void onDumpLogAddress(int start, int end, DumpType type, int address) {
        for(LogListener listener:listeners.values()){
            if(listener!=null) {
                listener.onDumpLogAddress(start, end,type,address);
            }
        }
    }

    /**
     * Uses the same key filter as broadcastStatus; the skipped online tab gets its lines through
     * sendToOnlineTab instead.
     */
    public void broadcastLogLine(String logline) {
        for (Map.Entry<String, LogListener> entry : listeners.entrySet()) {
            if (entry != null && !entry.getKey().contains("OnlineLogTabFragment")) {
                entry.getValue().onLogLine(logline);
            }
        }
    }

    public void broadcastReset() {
        for(LogListener listener:listeners.values()){
            if(listener!=null) {
                listener.onReset();
            }
        }
    }

    /**
     * Looks up only the exact key OnlineLogTabFragment and does nothing when that key is not
     * registered.
     */
    public void sendToOnlineTab(String once_message) {
        LogListener listener= listeners.get("OnlineLogTabFragment");
        if(listener!=null){
            listener.onLogLine(once_message);
        }
    }

    public void broadcastStopped(String message) {
        for(LogListener listener:listeners.values()){
            if(listener!=null) {
                listener.onStopped(message);
            }
        }
    }
}
