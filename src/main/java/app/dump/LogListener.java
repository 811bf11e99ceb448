/*
 * Callbacks that LogDispatcher delivers to each registered listener, one method per kind of event:
 * status text, log lines, dump regions and addresses, CPU filter settings, stage errors, resets
 * and stops.
 */
package app.dump;

import app.dump.stage.DumpType;

public interface LogListener {
    void onStatus(String status);
    void onCpuFilter(byte cpuId,byte recordLog,byte level);
    void onDumpRegionInfo(int start,int end, DumpType type);
    void onOfflineLogStatus(byte enabled);
    void onStageError(String stageName,String error);
    void OnRespSuccess(String rsp);

    void onMessage(String status);

    void onDumpLogAddress(int start, int end, DumpType type, int address);

    void onLogLine(String s);

    void onReset();

    void onModuleLogInfo(byte[] records, boolean enabled);

    void onStopped(String status);

    void onMiniDumpStatus(byte enabled);
}
