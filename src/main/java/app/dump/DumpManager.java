/*
 * Only one stage runs at a time: queue() adds stages and starts one when idle, and each matched
 * reply or response timeout decides whether the same stage waits again, the next one starts, or
 * the whole queue is dropped. The stage queue and currentStage are guarded by this object's
 * monitor, the response timer by timerLock, and parsers sits in a concurrent map because frames,
 * timer callbacks and caller requests run on different threads. Stages that read NV items pass
 * values to later stages through the iv and key setters. The constructor registers the listeners
 * and destroy() removes them. No method in this class calls startRspTimer(), so the timeout only
 * runs once something outside it arms the timer.
 */
package app.dump;

import android.content.Context;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.Arrays;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.bytes.HexUtils;
import app.dump.stage.DumpLogAddressStage;
import app.dump.stage.DumpRegionInfoStage;
import app.dump.stage.DumpType;
import app.dump.stage.OfflineLogStatusStage;
import app.dump.stage.ResetStage;
import app.dump.stage.SetOfflineLogStatusStage;
import app.dump.stage.TriggerLogDumpStage;
import app.host.HostConnection;
import app.host.HostPacketListener;
import app.host.HostStateListener;
import app.host.TxScheduler;
import app.log.command.LogFileWriter;
import app.log.command.LogRangeStage;
import app.log.command.QueryModuleLogStage;
import app.log.command.SetModuleLogStage;
import app.log.command.VersionInfoStage;
import app.test.stage.BaseStage;
import app.transport.AbstractTransport;
import cpufilter.CpuFilterQuery;
import cpufilter.SaveCpuFilter;
import cpufilter.SetCpuFilter;
import dump.AncDumpParser;
import gallator.BootReasonQuery;
import gallator.GallatorStatusQuery;
import gallator.GallatorStatusQuery1562;
import gallator.GallatorStatusSet;
import gallator.GallatorStatusSet1562;
import gallator.LogDumpParser;

/**
 * Runs the log and dump stages over the host connection one at a time, as LorvevelPrivateController
 * runs its stages: a stage's reply is matched in the packet listener, then the next queued stage
 * starts; a response timer retries the stage or stops the queue. Frames (type 0x5D) that belong to
 * no stage go to the running parsers by their id (online log 0x0F10, voice dump 0x0F11, dump pages
 * 0x1E05), whose output is written at once and whose lines go to LogDispatcher. A dump retrieval runs
 * trigger, region info and, once the region is known, the log address request; the earbud then
 * sends the region as pages, and the last page closes the file and names it from its header. An
 * empty region ends the retrieval there, with no file.
 */
public class DumpManager {
    /**
     * Passed to unlockScheduler when the queue runs dry, when it stops, and on destroy; no method
     * in this class takes the lock.
     */
    public static final String LOCKER_KEY = "LorvevelDump";
    /**
     * These ids are both the keys of the parsers map and the values compared with the id read from
     * bytes 4 and 5 of a frame.
     */
    public static final int ONLINE_LOG_ID = 0x0F10;
    public static final int VOICE_DUMP_ID = 0x0F11;
    public static final int DUMP_PAGE_ID = 0x1E05;
    /**
     * Used as the registration key for both host listeners and as the log tag.
     */
    private static final String KEY = "DumpManager";

    LorvevelLogger logger = LorvevelLogger.getInstance();
    LogDispatcher dispatcher = LogDispatcher.getInstance();
    public Context context;
    HostConnection hostConnection;

    /**
     * Stages are added and removed under this object's monitor, which keeps the stages of a single
     * queue() call next to each other.
     */
    protected Queue<BaseStage> stageQueue = new ConcurrentLinkedQueue<>();
    /**
     * A null value means the manager is idle, so the next queue() call starts its first stage at
     * once.
     */
    private BaseStage currentStage;
    private final Object timerLock = new Object();
    private Timer rspTimer;
    /**
     * The timeout is 6 seconds, counted from startRspTimer().
     */
    private static final int RSP_TIMEOUT_MS = 6000;
    /**
     * NV values read by the offline log query (ivData) and the mini dump queries (keyData), which
     * the set stages write back changed.
     */
    private byte[] ivData, keyData;
    /**
     * The running parsers, by the id of the frames they take.
     */
    private final Map<Integer, AbstractLogParser> parsers = new ConcurrentHashMap<>();
    /**
     * These fields are set by queueDump() and read by dumpChain and by the last-page test, so a
     * second queueDump() replaces the target of a retrieval that is still running.
     */
    private DumpType dumpType;
    private int dumpEnd;
    private String dumpDeviceName, dumpFileName;

    private HostPacketListener packetListener = new HostPacketListener() {
        @Override
        public void onHostScheduleTimeout(TxScheduler.TxData txData) {
        }

        @Override
        public boolean onHostPacketReceived(byte[] packet) {
            // The frame needs at least six bytes because the id is read from bytes 4 and 5.
            if (packet.length < 6) {
                return false;
            }
            int id = HexUtils.bytesToIntBE(packet[5], packet[4]);
            // Matching happens under the monitor so that a concurrent queue(), startNext() or
            // onRspTimeout() cannot change currentStage while the reply is being handled.
            synchronized (DumpManager.this) {
                if (currentStage != null && currentStage.isExpectedResp(id, packet[1])) {
                    // The timer is cancelled before the reply is handled, so it cannot fire
                    // onRspTimeout for a stage that has already been answered.
                    cancelRspTimer();
                    currentStage.handleResp(packet);
                    String stageName = currentStage.getSimpleName();
                    if (currentStage.isRespSuccess()) {
                        dispatcher.notifyRespSuccess(stageName);
                    } else if (currentStage.doRetry()) {
                        // When doRetry() returns true, the same stage stays current and its next
                        // reply goes through this matching again.
                        return true;
                    } else if (currentStage.isCritical()) {
                        stop(stageName);
                        return true;
                    }
                    // A failed stage that is not critical also reaches this line, so the queue
                    // goes on without a success notice for that stage.
                    startNext();
                    return true;
                }
            }
            // Only frames that no stage claimed get this far.
            AbstractLogParser parser = parsers.get(id);
            // A parser receives only frames of type 0x5D that carry its id; any other frame is
            // reported as unhandled.
            if (parser == null || packet[1] != 0x5D) {
                return false;
            }
            // Parsing and writing run on the thread that delivers the packet.
            parser.feed(packet);
            drain(parser);
            // Bytes 10 to 13 hold the page's address, little-endian. The page is treated as the
            // last one once its address plus 256 reaches dumpEnd. For example, with dumpEnd 0x1000
            // a page at 0x0F00 gives 0x0F00 + 256 = 0x1000, so the file is closed.
            if (id == DUMP_PAGE_ID && HexUtils.bytesToIntLE(Arrays.copyOfRange(packet, 10, 14)) + 256 >= dumpEnd) {
                // The parser is removed before it is stopped, so any later page frames find no
                // parser and return false.
                parsers.remove(DUMP_PAGE_ID);
                parser.stop();
                parser.writeEntry(dumpFileName, dumpDeviceName);
                dispatcher.broadcastStatus(parser.getParserName());
            }
            return true;
        }
    };

    private HostStateListener stateListener = new HostStateListener() {
        @Override
        public void onHostInitialized() {
            // Setting the frame format and clearing the queue here drops any stage left from
            // before the host came up. The scheduler lock and the running parsers are left as they
            // are.
            hostConnection.setParserType(AbstractTransport.FrameFormat.H4);
            synchronized (DumpManager.this) {
                stageQueue.clear();
                currentStage = null;
            }
        }

        @Override
        public void onHostError(int errCode) {
        }

        @Override
        public void onHostConnected() {
        }

        @Override
        public void onHostDisconnected() {
            // Disconnecting only cancels the timer. The queue and currentStage stay in place until
            // onHostInitialized clears them.
            cancelRspTimer();
            if (hostConnection.isEnabled()) {
                hostConnection.reopen();
            }
        }

        @Override
        public void onHostWaitingConnectable() {
        }
    };

    /**
     * Chains a dump retrieval: the region found for the dump asked for, unless empty, is requested
     * from its start into the dump's file, and the end of what the earbud will send is kept.
     */
    private LogListener dumpChain = new LogListener() {
        @Override
        public void onDumpRegionInfo(int start, int end, DumpType type) {
            // Reports for another dump type are ignored. When end is not above start, for example
            // start = end = 0x2000, no parser is started and no address stage is queued, so the
            // retrieval ends after the region info.
            if (type == dumpType && end > start) {
                // The parser is registered before the address stage is queued, so pages that
                // arrive right after the request already find it.
                startParser(DUMP_PAGE_ID, new LogDumpParser(), dumpDeviceName, dumpFileName);
                // This stage is appended at the end of the queue, so any stages queued while the
                // region info was pending run before it.
                queue(new DumpLogAddressStage(DumpManager.this, type, start));
            }
        }

        @Override
        public void onDumpLogAddress(int start, int end, DumpType type, int address) {
            // This value is the end used by the last-page test in the packet listener.
            dumpEnd = end;
        }

        @Override public void onStatus(String status) {}
        @Override public void onCpuFilter(byte cpuId, byte recordLog, byte level) {}
        @Override public void onOfflineLogStatus(byte enabled) {}
        @Override public void onStageError(String stageName, String error) {}
        @Override public void OnRespSuccess(String rsp) {}
        @Override public void onMessage(String status) {}
        @Override public void onLogLine(String s) {}
        @Override public void onReset() {}
        @Override public void onModuleLogInfo(byte[] records, boolean enabled) {}
        @Override public void onStopped(String status) {}
        @Override public void onMiniDumpStatus(byte enabled) {}
    };

    /**
     * toString() is not overridden here, so the key given to the dispatcher is Object's text for
     * this instance.
     */
    public DumpManager(Context context, HostConnection hostConnection) {
        this.context = context;
        this.hostConnection = hostConnection;
        hostConnection.addEventListener(KEY, stateListener);
        hostConnection.addDataListener(KEY, packetListener);
        dispatcher.addListener(toString(), dumpChain);
    }

    public void destroy() {
        // The timer is cancelled first, so no timeout can act on the queue while it is being
        // cleared.
        cancelRspTimer();
        synchronized (this) {
            stageQueue.clear();
            currentStage = null;
        }
        for (AbstractLogParser parser : parsers.values()) {
            parser.stop();
        }
        parsers.clear();
        hostConnection.unlockScheduler(LOCKER_KEY);
        hostConnection.removeEventListener(KEY);
        hostConnection.removeDataListener(KEY);
        dispatcher.removeListener(toString());
    }

    public HostConnection getHostConnection() {
        return hostConnection;
    }

    public byte[] getIvData() {
        // The array is returned as it is, not copied, so the stages share the caller's array.
        return ivData;
    }

    public void setIvData(byte[] ivData) {
        this.ivData = ivData;
    }

    public byte[] getKeyData() {
        return keyData;
    }

    public void setKeyData(byte[] keyData) {
        this.keyData = keyData;
    }

    /**
     * Reports the mini dump switch of NV 0xF060, or of 0xF061 for ab1562.
     */
    public void queueMiniDumpStatus(boolean ab1562) {
        queue(ab1562 ? new GallatorStatusQuery1562(this) : new GallatorStatusQuery(this));
    }

    /**
     * Switches the mini dump (exception log) on (1) or off: reads the NV item, then writes it back.
     */
    public void queueMiniDump(boolean ab1562, byte enable) {
        // Both stages go in one queue() call, so the write always follows its own read and no
        // other stage runs between them.
        queue(ab1562 ? new GallatorStatusQuery1562(this) : new GallatorStatusQuery(this),
                ab1562 ? new GallatorStatusSet1562(this, enable) : new GallatorStatusSet(this, enable));
    }

    public void queueBootReason() {
        queue(new BootReasonQuery(this));
    }

    public void queueReset() {
        queue(new ResetStage(this));
    }

    public void queueOfflineLogStatus() {
        queue(new OfflineLogStatusStage(this));
    }

    /**
     * Switches the offline log on (1) or off: reads the NV item, then writes it back.
     */
    public void queueOfflineLog(byte enable) {
        queue(new OfflineLogStatusStage(this), new SetOfflineLogStatusStage(this, enable));
    }

    /**
     * Retrieves a dump into Documents/Acme/Dump/deviceName: the file, first named fileName, is
     * renamed from its header when the last page is in; LogDispatcher then reports the name. An
     * empty region, which LogDispatcher reports as its range, ends the retrieval with no file.
     */
    public void queueDump(DumpType type, String deviceName, String fileName) {
        dumpType = type;
        dumpDeviceName = deviceName;
        dumpFileName = fileName;
        // The trigger and the region query are queued together. The address request is added later
        // by dumpChain, once the region reply comes in.
        queue(new TriggerLogDumpStage(this), new DumpRegionInfoStage(this, type));
    }

    /**
     * Writes the earbud's build info to version.txt in Documents/Acme/Dump/logFolder.
     */
    public void queueBuildInfo(String logFolder) {
        queue(new VersionInfoStage(this, logFolder));
    }

    public void queueModuleLogInfo() {
        queue(new QueryModuleLogStage(this));
    }

    /**
     * Sets one module's online log: state 0 on, 1 off, and its level.
     */
    public void queueConfig(byte module, int index, byte state, byte level) {
        // index is cut to a byte: 256 becomes 0, and 300 becomes 44.
        queue(new SetModuleLogStage(this, module, (byte) index, state, level));
    }

    /**
     * Asks the earbud for its online log, written to Documents/Acme/Dump/logFolder/logFileName.
     */
    public void startOnlineLog(String logFolder, String logFileName) {
        // The parser is started before the range request is sent, so the first log frames already
        // find it. startParser first stops any online log that is already running.
        startParser(ONLINE_LOG_ID, new LogFileWriter(), logFolder, logFileName);
        queue(new LogRangeStage(this));
    }

    public void stopOnlineLog() {
        stopParser(ONLINE_LOG_ID);
    }

    public void queueCpuFilter(byte filterId) {
        queue(new CpuFilterQuery(this, filterId));
    }

    public void queueSetCpuFilter(byte filterId, byte recordLog, byte level) {
        queue(new SetCpuFilter(this, filterId, recordLog, level));
    }

    public void queueSaveCpuFilter() {
        queue(new SaveCpuFilter(this));
    }

    /**
     * Writes the voice dump the earbud sends into <name>_MainMic_<time>.pcm and the reference
     * channel's file in Documents/Acme/Dump/deviceName.
     */
    public void startVoiceDump(String deviceName, String name) {
        // No stage is queued here: the voice dump only captures frames with this id that the
        // earbud sends.
        startParser(VOICE_DUMP_ID, new AncDumpParser(), deviceName, name);
    }

    public void stopVoiceDump() {
        stopParser(VOICE_DUMP_ID);
    }

    private void startParser(int frameId, AbstractLogParser parser, String folder, String name) {
        // Any old parser for the id is stopped before the new one starts, so at most one parser is
        // open per frame id.
        stopParser(frameId);
        parser.start(context, folder, name);
        parsers.put(frameId, parser);
    }

    private void stopParser(int frameId) {
        AbstractLogParser parser = parsers.remove(frameId);
        if (parser != null) {
            parser.stop();
        }
    }

    /**
     * Writes what the parser has taken and passes its lines on: the online log's to the online
     * tab; the others' (dump pages, voice dump) to onMessage (broadcastError, which no stage
     * calls), apart from the boot reason, which comes to onLogLine.
     */
    private void drain(AbstractLogParser parser) {
        // Every buffered chunk is parsed, until pollBytes() returns null.
        for (byte[] bytes = parser.pollBytes(); bytes != null; bytes = parser.pollBytes()) {
            parser.parse(bytes);
        }
        // Lines are passed on until the parser holds none.
        while (parser.stringCount() > 0) {
            if (parser instanceof LogFileWriter) {
                dispatcher.sendToOnlineTab(parser.pollString());
            } else {
                dispatcher.broadcastError(parser.pollString());
            }
        }
    }

    /**
     * Queues stages that run one after the other, and starts the first if none runs.
     */
    private synchronized void queue(BaseStage... stages) {
        stageQueue.addAll(Arrays.asList(stages));
        if (currentStage == null) {
            startNext();
        }
    }

    /**
     * Starts the next stage; one that expects no reply is done once sent. With none left, the
     * scheduler is released.
     */
    private synchronized void startNext() {
        currentStage = stageQueue.poll();
        // When the queue is empty, currentStage is left null, which lets the next queue() call
        // start right away.
        if (currentStage == null) {
            hostConnection.unlockScheduler(LOCKER_KEY);
            return;
        }
        logger.d(KEY, "start " + currentStage.getSimpleName());
        currentStage.start();
        // A stage that expects no reply counts as a success once it is sent. startNext() then
        // calls itself, once for each such stage in a row.
        if (!currentStage.expectsResponse()) {
            dispatcher.notifyRespSuccess(currentStage.getSimpleName());
            startNext();
        }
    }

    /**
     * Drops the queue after a failed stage and tells the listeners which one.
     */
    private synchronized void stop(String stageName) {
        logger.d(KEY, "stopped at " + stageName);
        stageQueue.clear();
        currentStage = null;
        // Only the dump parser is dropped here; an online log or voice dump that is running keeps
        // writing.
        stopParser(DUMP_PAGE_ID);
        hostConnection.unlockScheduler(LOCKER_KEY);
        dispatcher.broadcastStopped(stageName);
    }

    public void startRspTimer() {
        synchronized (timerLock) {
            // The previous timer is cancelled, so only one timeout is ever armed. Each call
            // creates a new Timer, which has its own thread.
            cancelRspTimer();
            rspTimer = new Timer();
            rspTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onRspTimeout();
                }
            }, RSP_TIMEOUT_MS);
        }
    }

    /**
     * This runs on the packet thread, the host-state thread and the timer thread, so it is guarded
     * by timerLock.
     */
    private void cancelRspTimer() {
        synchronized (timerLock) {
            if (rspTimer != null) {
                rspTimer.cancel();
                rspTimer = null;
            }
        }
    }

    /**
     * The current stage got no reply in time: it is sent again while retries are left, else the
     * queue stops.
     */
    private synchronized void onRspTimeout() {
        // A null currentStage means the queue has been cleared, so the timeout does nothing. When
        // doRetry() is true, nothing here re-arms the timer.
        if (currentStage != null && !currentStage.doRetry()) {
            stop(currentStage.getSimpleName());
        }
    }
}
