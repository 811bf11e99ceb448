/*
 * Callbacks for stage success, each kind of read reply, the chip check result, a response timeout
 * and a stop, delivered through PrivateListenerMgr.
 */
package app.lorvevel.privateproto;

public interface PrivateListener {
    void OnRespSuccess(String stageName);
    void onFlashPageResp(int startAddr, byte[] flashData);
    void onCheckResult(String chipResult);
    void onCodeDataResp(int index, byte[] codeData);
    void onSha256Resp(int address, byte[] sha256Data);
    void onAncSettingResp(byte[] ancSettingData);
    void onRegisterResp(byte[] registerData);
    void onResponseTimeout();
    void onStopped(String stageName);
}
