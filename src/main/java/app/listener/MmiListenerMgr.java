/*
 * Keeps one shared registry of MmiListeners and calls them directly on the thread that reports a
 * result, in the map's undefined order; a listener that throws stops the rest of that loop. A tag
 * holds one listener until it is removed, and removeListener with the same tag is how a component
 * detaches.
 */
package app.listener;

import app.bluetooth.codec.info.AacInfo;
import app.bluetooth.codec.info.CodecConfig;
import app.bluetooth.codec.info.VendorInfo;
import app.bytes.gesture.GestureInfo;
import app.device.DeviceRole2;
import app.lorvevel.mmi.EventDispatcher;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide fan-out of the MMI manager's and stages' results to listeners keyed by tag. Each
 * method forwards to one MmiListener callback; a status byte becomes true when it is 0.
 */
public class MmiListenerMgr extends EventDispatcher {
    /**
     * Created on the first getInstance call and never replaced.
     */
    private static MmiListenerMgr instance;
    private static Object lock = new Object();

    LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * Iteration here does not throw when a listener is added or removed mid-broadcast; such a
     * listener may or may not be called that round.
     */
    private ConcurrentHashMap<String, MmiListener> listeners = new ConcurrentHashMap<>();

    protected MmiListenerMgr() {
    }

    /**
     * Two threads racing here still get the one instance, since the null check and the creation
     * happen under lock.
     */
    public static MmiListenerMgr getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new MmiListenerMgr();
            }
        }
        return instance;
    }

    /**
     * The first listener registered under a tag wins; a null tag or listener is ignored.
     */
    public void addListener(String tag, MmiListener listener) {
        // The monitor makes the containsKey check and the put one step against other add and
        // remove calls, so two callers cannot both claim a tag.
        synchronized (this) {
            if (tag == null || listener == null) return;
            // A second listener under a taken tag is dropped silently; remove the first to replace
            // it.
            if (listeners.containsKey(tag)) return;
            logger.d("LorvevelMmiListenerMgr", "addListener: tag = " + tag);
            listeners.put(tag, listener);
        }
    }

    public void removeListener(String tag) {
        synchronized (this) {
            if (tag == null) return;
            listeners.remove(tag);
        }
    }

    public void clearListeners() {
        listeners.clear();
    }

    /**
     * The app.mmi.stage2 stages run by this manager report as they do to the event dispatcher;
     * these are their results, forwarded to the MmiListener callback of each.
     */
    @Override
    public void broadcastRawData(byte[] data) {
        // Raw stage data goes to onCustomResp, while broadcastBytes uses onRawData.
        for (MmiListener listener : listeners.values()) listener.onCustomResp(data);
    }

    @Override
    public void broadcastCount(short count) {
        for (MmiListener listener : listeners.values()) listener.onShortOnly(count);
    }

    @Override
    public void broadcastBytes(byte[] data) {
        for (MmiListener listener : listeners.values()) listener.onRawData(data);
    }

    @Override
    public void broadcastAck(byte refAck) {
        // The ack byte reaches onAncOffResult unchanged.
        for (MmiListener listener : listeners.values()) listener.onAncOffResult(refAck);
    }

    @Override
    public void broadcastConfig(byte type, boolean enabled, byte mask) {
        for (MmiListener listener : listeners.values()) listener.onTriple(type, enabled, mask);
    }

    @Override
    public void broadcastPacket(byte dataType, byte command, byte[] payload, DeviceRole2 deviceRole) {
        // dataType arrives at onDataWithStatus as its status argument and command as its code.
        for (MmiListener listener : listeners.values()) listener.onDataWithStatus(dataType, command, payload, deviceRole);
    }

    @Override
    public void broadcastReady(boolean agentIsRight) {
        // Same callback as notifyEnabled, so listeners cannot tell the two apart.
        for (MmiListener listener : listeners.values()) listener.onFlagChanged(agentIsRight);
    }

    public void notifyMessage(String message) {
        for (MmiListener listener : listeners.values()) listener.onMessage(message);
    }

    @Override
    public void broadcastLevel(byte level) {
        // The level byte reaches onByteCode as its reason argument.
        for (MmiListener listener : listeners.values()) listener.onByteCode(level);
    }

    public void notifyRespSuccess(String stageName) {
        for (MmiListener listener : listeners.values()) {
            listener.OnRespSuccess(stageName);
        }
    }

    public void notifyStopped(String stageName) {
        for (MmiListener listener : listeners.values()) {
            listener.onStopped(stageName);
        }
    }

    public void notifyResponseTimeout() {
        for (MmiListener listener : listeners.values()) {
            listener.onResponseTimeout();
        }
    }

    public void notifyStatus(byte status) {
        for (MmiListener listener : listeners.values()) {
            listener.onStatus(status);
        }
    }

    public void notifyRhoDone(boolean success, byte agentChannel) {
        for (MmiListener listener : listeners.values()) {
            // success is passed as hasError, and agentChannel is widened unchanged to the int
            // progress argument.
            listener.onRhoDone(success, agentChannel);
        }
    }

    public void notifyIntPair(int module, int code) {
        for (MmiListener listener : listeners.values()) {
            // module and code keep their order as onIntPair's module and key.
            listener.onIntPair(module, code);
        }
    }

    /**
     * True when the agent is the right earbud.
     */
    public void notifyEnabled(boolean isAgentRight) {
        for (MmiListener listener : listeners.values()) {
            listener.onFlagChanged(isAgentRight);
        }
    }

    /**
     * True when a partner earbud exists.
     */
    public void notifyBoolean(boolean isPartnerExisting) {
        for (MmiListener listener : listeners.values()) {
            listener.onBoolean(isPartnerExisting);
        }
    }

    public void notifyAncStatus(byte ancMode, short gain) {
        for (MmiListener listener : listeners.values()) {
            // ancMode and gain go to onByteShort, while logGain alone goes to onShort.
            listener.onByteShort(ancMode, gain);
        }
    }

    public void logGain(short gain) {
        for (MmiListener listener : listeners.values()) {
            listener.onShort(gain);
        }
    }

    public void notifyIrOnOff(byte onOff) {
        for (MmiListener listener : listeners.values()) {
            // The on/off byte is passed raw, not turned into a boolean.
            listener.onIrOnOff(onOff);
        }
    }

    public void notifyBytePair(byte role, byte level) {
        for (MmiListener listener : listeners.values()) {
            listener.onBytePair(role, level);
        }
    }

    public void onSetKeyMapResult(byte role, byte status) {
        for (MmiListener listener : listeners.values()) {
            // For example, status 0x00 gives true, and 0x01 or 0xFF give false.
            listener.onByteFlagState(role, status == 0);
        }
    }

    public void onFwVersion(DeviceRole2 role, String version) {
        for (MmiListener listener : listeners.values()) {
            // The role is reduced to its byte id.
            listener.onByteString(role.getId(), version);
        }
    }

    public void logDeviceName(int role, boolean result, boolean isDefault, String name) {
        for (MmiListener listener : listeners.values()) {
            // The int role is cast to byte, keeping its low 8 bits, e.g. 0x101 becomes 1.
            listener.onStringResult((byte) role, result, isDefault, name);
        }
    }

    public void notifyCompleted(byte role, CodecConfig codecConfig) {
        for (MmiListener listener : listeners.values()) {
            listener.onCompleted(role, codecConfig);
        }
    }

    public void notifyListResult(byte role, boolean isDefault, List<GestureInfo> gestures) {
        for (MmiListener listener : listeners.values()) {
            // The gesture list object reaches every listener as is.
            listener.onListResult(role, isDefault, gestures);
        }
    }

    public void logDeviceInfo(DeviceRole2 role, String firmware, String customerId) {
        for (MmiListener listener : listeners.values()) {
            // firmware and customerId arrive as key1 and key2.
            listener.onStringPair(role.getId(), firmware, customerId);
        }
    }

    public void logReloadStatus(byte role, byte status) {
        for (MmiListener listener : listeners.values()) {
            listener.onToggleResult(role, status == 0);
        }
    }

    public void onGameMode(byte mode) {
        for (MmiListener listener : listeners.values()) {
            listener.onByteSignal(mode);
        }
    }

    public void logGameMode(boolean enabled) {
        for (MmiListener listener : listeners.values()) {
            // logGameMode reaches onEnabled, while onGameMode reaches onByteSignal.
            listener.onEnabled(enabled);
        }
    }

    public void logVendorInfo(byte role, VendorInfo info) {
        for (MmiListener listener : listeners.values()) {
            // The same VendorInfo reference is passed to every listener, so all of them share one
            // object.
            listener.onRecord(role, info);
        }
    }

    public void notifyByteFlag(byte role, byte status) {
        for (MmiListener listener : listeners.values()) {
            listener.onByteFlag(role, status == 0);
        }
    }

    public void logAacInfo(AacInfo info) {
        for (MmiListener listener : listeners.values()) {
            listener.onCallback(info);
        }
    }

    public void logNameStatus(byte role, byte status) {
        for (MmiListener listener : listeners.values()) {
            // onOffState's toggle is true exactly when status is 0.
            listener.onOffState(role, status == 0);
        }
    }
}
