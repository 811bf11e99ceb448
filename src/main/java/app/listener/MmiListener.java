/*
 * Callback set for MMI results; MmiListenerMgr calls each listener directly on the thread that
 * reported the result, one method per kind of result.
 */
package app.listener;

import app.bluetooth.codec.info.AacInfo;
import app.bluetooth.codec.info.CodecConfig;
import app.bluetooth.codec.info.VendorInfo;
import app.bytes.gesture.GestureInfo;
import app.device.DeviceRole2;

import java.util.List;

/**
 * Receives what MmiListenerMgr forwards from the MMI manager and its stages. A role argument is a
 * DeviceRole2 id; isDefault is true when the device reported status 0.
 */
public interface MmiListener {
    void onMessage(String message);

    /**
     * Reached from MmiListenerMgr.logGameMode; notifyEnabled calls onFlagChanged instead.
     */
    void onEnabled(boolean enabled);

    void onRecord(byte role, VendorInfo record);

    void onStatus(byte reason);

    void onCallback(AacInfo info);

    void onCompleted(byte role, CodecConfig codecConfig);

    void OnRespSuccess(String stageName);

    void onIntPair(int module, int key);

    void onIrOnOff(byte onoff);

    /**
     * Fed by logGain; onShortOnly is fed by broadcastCount.
     */
    void onShort(short gain);

    void onBoolean(boolean isPartnerExists);

    void onByteShort(byte mode, short gain);

    void onCustomResp(byte[] data);

    /**
     * MmiListenerMgr.broadcastConfig passes its type, enabled and mask here as role, isDefault and
     * aiIndex.
     */
    void onTriple(byte role, boolean isDefault, byte aiIndex);

    void onDataWithStatus(byte status, byte code, byte[] data, DeviceRole2 earbudRole);

    void onShortOnly(short gain);

    /**
     * Both broadcastReady and notifyEnabled land here with the agent-is-right flag.
     */
    void onFlagChanged(boolean isRight);

    void onByteFlag(byte role, boolean isDefault);

    void onByteEvent(byte device);

    void onRawData(byte[] data);

    void onStringResult(byte role, boolean result, boolean isDefault, String value);

    void onByteCode(byte reason);

    void onResponseTimeout();

    void onStopped(String reason);

    void onByteString(byte role, String value);

    void onOffState(byte role, boolean toggle);

    void onAncOffResult(byte m);

    void onByteSignal(byte gameMode);

    void onBytePair(byte role, byte level);

    void onStringPair(byte role, String key1, String key2);

    void onToggleResult(byte role, boolean isDefault);

    void onListResult(byte role, boolean isDefault, List<GestureInfo> gl);

    void onByteFlagState(byte role, boolean isDefault);

    /**
     * notifyRhoDone passes its success flag as hasError and its agent channel byte as progress.
     */
    void onRhoDone(boolean hasError, int progress);
}
