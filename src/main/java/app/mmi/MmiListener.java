/*
 * Callback contract for the results of device setting requests: raw status bytes per setting,
 * generic success, stop and timeout events, and module status pairs.
 */
package app.mmi;

public interface MmiListener {
    void onShareModeSetStatus(byte status);
    void onTouchSwitchStatus(byte status);
    void onAutoPowerOffSetStatus(byte status);
    void onShareModeStatus(byte status);
    void OnRespSuccess(String type);
    void onIntPair(int moduleId, int statusCode);
    void onIrOnOff(byte status);
    void onResponseTimeout();
    void onStopped(String type);
    void onAutoPowerOffTimeStatus(byte status, int time);

}
