/*
 * Receives device events: EventDispatcher calls the matching method on every registered listener,
 * turning some bytes into booleans and role enums into ids first.
 */
package app.lorvevel.mmi;

import app.a2dp.CodecInfo;
import app.a2dp.ExtendedInfo;
import app.a2dp.LmpFeatures;
import app.bytes.gesture.GestureInfo;
import app.device.DeviceRole2;

import java.util.List;

public interface DeviceEventListener {

    void onInfoObject(CodecInfo object);
    void onEnabled(boolean enabled);
    void onCodeReceived(short code);
    /**
     * enabled is true when the dispatched byte was 0 and false otherwise; onStateFlag and
     * onFlagChanged get the same inversion.
     */
    void onSwitchChanged(byte type, boolean enabled);
    void onStateFlag(byte type, boolean flag);
    void onModuleStatus(int moduleId, int status);
    /**
     * Fired by the response timer before the stage's retry or stop is decided, so it can come
     * before a retry.
     */
    void onResponseTimeout();
    void onStopped(String name);
    void OnRespSuccess(String name);
    void onAckReceived(byte refAck);
    void onLevelChanged(byte level);
    void onEventReceived(byte event);
    void onRawData(byte[] data);
    void onNamedEvent(byte code, boolean flag, boolean enabled, String name);
    void onDataReceived(byte code, short data);
    void onStatusInfo(byte type, LmpFeatures features);
    void onListReceived(byte type, boolean enabled, List<GestureInfo> gestureList);
    void onCountChanged(short count);
    void onConfigReceived(byte first, boolean second, byte param);
    void onModeChanged(byte mode);
    /**
     * MmiManager sends true when it stores non-null partner info and false when it stores null.
     */
    void onEnabledChanged(boolean enabled);
    void onIdReceived(byte id);
      void onBytesReceived(byte[] data);
    void onFlagChanged(byte key, boolean set);
      /**
       * role is the id from DeviceRole2.getId(), as is onNameUpdated's key.
       */
      void onTextPair(byte role, String name, String type);

      void onPairValue(byte role, byte value);
    void onNameUpdated(byte key, String set);
      void onObjectReceived(byte role, ExtendedInfo info);
    void onReadyChanged(boolean enable);
      void onPacketReceived(byte role, byte id, byte[] data, DeviceRole2 r);
}
