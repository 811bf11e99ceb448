package app.dump;

import app.dump.stage.DumpType;

/**
 * LogDispatcher calls these methods synchronously on its caller's thread, so slow work here delays
 * the remaining listeners.
 */
public interface LogListener {
    void onStatus(String status);
    void onHeader(byte b1,byte b2,byte b3);
    void onRange(int start,int end, DumpType type);
    void onEvent(byte b);
    void onKeyValue(String key,String value);
    void OnRespSuccess(String rsp);

    void onMessage(String status);

    void onPacketResult(int pktsize, int crc, DumpType type, int status);

    void onLogLine(String s);

    void onReset();

    void onBytes(byte[] value, boolean crcPassed);

    void onStopped(String status);

    void onByte(byte b);
}
