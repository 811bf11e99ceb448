/*
 * Base stage of an update sequence. A subclass's prepare() fills cmdQueue with commands to send
 * and cmdMap with every command to track, and start() then hands the stage to the host link's
 * scheduler through prePoolCmdQueue(). Each getData() call takes one command off the queue, marks
 * it Sent, starts the response timer when a reply is needed, and returns its raw bytes, wrapped
 * for the partner in relay mode. Replies pass isExpectedResp() and handleResp(), which read the
 * status byte and set the tracked command to Success or Error. isCompleted() is true once every
 * tracked command has succeeded, isRetryUpToLimit() requeues the others, and the static fields are
 * shared by all stages.
 */
package app.fota.task;

import android.util.Log;

import app.bytes.HexUtils;
import app.bytes.Sha256Digest;
import lorvevel.fota2.FotaManager;
import app.fota.FotaService;
import app.fota.model.ChipCommand;
import app.fota.model.FotaStatus2;
import app.fota.model.FotaStatusMessages;
import com.app.fota.task.data.PartitionEntry;
import bt.types.CommandPriority;
import app.host.TxScheduler;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.link.relay.PacketParser;
import app.link.relay.PacketWrapper;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FotaTask implements FotaStage, TxScheduler.TxData {
    /**
     * Caps how many times prePoolCmdQueue() hands a stage to the scheduler. It is static, so
     * setPrePollSize() changes it for every stage.
     */
    private static int prePollSize = 4;
    /**
     * Static value exposed through getCmdSentLimit(); nothing in this class reads it.
     */
    private static int cmdSentLimit = 0;

    /**
     * Two-slot counters that are static and public, so all stages share one set.
     */
    public static int[] sentCounts = new int[]{0, 0};
    public static int[] retryCounts = new int[]{0, 0};
    public static int[] ackCounts = new int[]{0, 0};
    public static int[] errorCounts = new int[]{0, 0};


    /**
     * Static, so an assignment by one stage is seen by all; null until set.
     */
    protected static PartitionEntry[] sharedDescriptors = null;

    /**
     * Not created here; it stays null until some code assigns a list.
     */
    public static LinkedList<ChunkBuffer> pendingChunks;
    public static boolean sending = false;

    public static boolean finished = false;
    /**
     * Counts every scheduling by pollCmdToScheduler() across all stages. This class only
     * increments it, and the loop in prePoolCmdQueue() starts from it.
     */
    public static int sentCmdCount = 0;

    protected String taskName = "FotaStage";
    protected LorvevelLogger logger = LorvevelLogger.getInstance();
    protected FotaService fotaService = FotaService.getInstance();
    protected FotaManager deviceConn = null;
    protected CommandPriority priority = CommandPriority.Low;

    private boolean stopped = false;
    /**
     * Status byte of the last matched response; -1 before any arrives.
     */
    protected byte respType = -1;

    protected long startTime;

    /**
     * Sequence id a response must carry. Subclasses set it, and setRelay() moves it into relaySeq.
     */
    protected int expectedSeq = 0;
    protected byte cmdRespType = 0x5B;
    // Wrapper settings
    protected boolean relay = false;
    /**
     * Inner id and type a relayed response must carry; setRelay() overwrites these defaults with
     * the stage's own values.
     */
    protected int relaySeq = 0x0D01;
    protected byte relayRespType = 0x5D;

    /**
     * totalTaskCount is the queue size when start() ran. completedTaskCount grows by one for each
     * response with status 0xd0, 0xd1 or 0x00.
     */
    protected int totalTaskCount = 0;
    protected int completedTaskCount = 0;

    protected StageType skipType = StageType.None;
    /**
     * Stages grouped by StageType through addSkipStage(); getQueueByType() reads them back.
     */
    protected HashMap<StageType, LinkedList<FotaTask>> cmdsByType = new HashMap<StageType, LinkedList<FotaTask>>();
    protected boolean errorOccurred = false;
    protected ChipCommand command = ChipCommand.Unknown;
    /**
     * This class never reassigns respStatus, so unless a subclass does, it stays RESPONSE_TIMEOUT
     * and getErrorMessage() describes a timeout.
     */
    protected FotaStatus2 respStatus = FotaStatus2.RESPONSE_TIMEOUT;
    protected String errorMessage = null;

    /**
     * Passed to the connection's response timer each time getData() sends a command that needs an
     * answer.
     */
    protected int respTimeoutMs = 6000;
    private boolean waitingResp = false;

    /**
     * cmdQueue holds the commands still to send and drains as getData() polls. cmdMap keeps every
     * command of the stage for the completion and retry checks, in insertion order, so retries are
     * queued in the order the commands were added.
     */
    protected Queue<Command> cmdQueue;
    protected Map<String, Command> cmdMap;

    public FotaTask(FotaManager deviceConn) {
        this.deviceConn = deviceConn;
        this.cmdQueue = new ConcurrentLinkedQueue<Command>();
        this.cmdMap = new LinkedHashMap<String, Command>();
        cmdRespType = 0x5B;
        // statusFromResp() looks up cmdMap under this name, so a subclass's command gets its
        // status set only if it is stored under the subclass's simple class name.
        taskName = this.getClass().getSimpleName();
    }

    public void prepare() {
        // start() calls this before counting cmdQueue. The base version throws, so each runnable
        // stage overrides it to fill cmdQueue and cmdMap.
        throw new NullPointerException();
    }


    @Override
    public FotaStatus2 getRespStatus() {
        return respStatus;
    }

    @Override
    public boolean isRetryUpToLimit() {
        // Rebuilds the queue from scratch, in map order, out of every command that has not
        // succeeded. Sent or Error commands are reset to NotSend after prepareRetry(), and NotSend
        // ones are requeued as they are. The loop returns at the first command whose retry limit
        // is reached, so only the commands checked before it end up queued.
        cmdQueue.clear();
        for (Command cmd : cmdMap.values()) {
            if (cmd.isRetryLimitReached()) {
                logger.d(taskName, "retry reach upper limit: " + cmd.getDescription());
                return true;
            }

            if (cmd.getStatus() != PacketStatus.Success) {
                if (cmd.getStatus() == PacketStatus.Sent || cmd.getStatus() == PacketStatus.Error) {
                    logger.d(taskName, "retry cmd: " + cmd.getDescription());
                    cmd.prepareRetry();
                    cmd.setStatus(PacketStatus.NotSend);
                }

                cmdQueue.offer(cmd);
            }
        }
        return false;
    }

    @Override
    public StageType getSkipType() {
        Log.d(taskName, "mSkipType:" + skipType.toString());
        return skipType;
    }


    public static int getPrePollSize() {
        return prePollSize;
    }

    public static int getCmdSentLimit() {
        return cmdSentLimit;
    }

    @Override
    public String getErrorMessage() {
        // The message is built once from respStatus and then cached, so a later change to
        // respStatus does not alter it.
        if (errorMessage == null) {
            errorMessage = FotaStatusMessages.toDescription(this.respStatus);
        }

        return errorMessage;

    }

    @Override
    public LinkedList<FotaTask> getQueueByType(StageType type) {
        // Returns null for a type never passed to addSkipStage().
        return cmdsByType.get(type);
    }

    @Override
    public ChipCommand getCommand() {
        return command;
    }

    public void addSkipStage(StageType type, FotaTask cmd) {
        // The first stage for a type creates its list; later ones are appended in call order.
        if (cmdsByType.containsKey(type)) {
            cmdsByType.get(type).add(cmd);
        } else {
            LinkedList<FotaTask> list = new LinkedList<FotaTask>();
            list.add(cmd);
            cmdsByType.put(type, list);
        }
    }

    protected Command wrapCommand(Command cmd) {
        // A new wrapper is built on each call, so every send of a relayed command wraps it afresh
        // for deviceConn's partner.
        return new PacketWrapper(deviceConn.getPartner(), cmd);
    }

    /**
     * Makes this stage a partner twin: its commands go out wrapped in 0x0D01, and the answers
     * are matched on the outer 0x5D/0x0D01 and the inner type and id this stage had set.
     */
    protected void setRelay() {
        // The stage's own type and id are saved before being replaced, so call this once, after
        // setting them; a second call would save 0x5D and 0x0D01 instead.
        relaySeq = expectedSeq;
        relayRespType = cmdRespType;
        expectedSeq = 0x0D01;
        cmdRespType = 0x5D;
        relay = true;
    }


    @Override
    public int getCompletedTaskCount() {
        return completedTaskCount;
    }


    /**
     * get byte data deliver to tx handler
     */
    @Override
    public byte[] getData() {
        logger.d(taskName, "getData()");
        // poll() gives null on an empty queue, and then null is returned. A polled command is
        // marked Sent before its bytes go out, which is the state isRetryUpToLimit() and the
        // waiting check in handleResp() look for.
        Command cmd = cmdQueue.poll();
        if (cmd != null) {
            cmd.setStatus(PacketStatus.Sent);

            // Commands that need no reply start no timer and leave waitingResp as it was.
            if (cmd.isNeedResp()) {
                waitingResp = true;
                deviceConn.startRspTimer(respTimeoutMs);
            }

            // a partner stage's command goes out wrapped for the relay
            return (relay ? wrapCommand(cmd) : cmd).getRaw();
        }
        return null;
    }

    @Override
    public String getLockerKey() {
        // Every stage returns the same fixed key.
        return "LorvevelFOTA";
    }

    @Override
    public CommandPriority getPriority() {
        return priority;
    }

    @Override
    public byte getRespType() {
        return cmdRespType;
    }

    @Override
    public int getTotalTaskCount() {
        return totalTaskCount;
    }

    /**
     * records the response status of the pending command
     */
    @Override
    public byte handleResp(int seq, byte[] resp, int respType) {
        // check sequence
        if (seq != this.expectedSeq) {
            // -4 means the reply is not for this stage or not yet final. With relay on,
            // expectedSeq is 0x0D01, so this check is made on the outer wrapper.
            return -4;
        }

        logger.d(taskName, "Rx packet: " + HexUtils.toHexString((resp)));
        if (relay) {
            // For a relayed reply the outer packet is unwrapped, and the inner type and id must
            // equal the values setRelay() saved. The local respType and seq are reused to hold
            // those inner values.
            resp = PacketParser.unwrapRelay(resp);
            respType = PacketParser.getSeq(resp);
            seq = PacketParser.getMagic(resp);
            if (respType != relayRespType || seq != relaySeq) {
                return -4;
            }
            this.respType = PacketParser.getStatus(resp);
        } else {
            // Plain replies carry their status byte at offset 6, so resp needs at least seven
            // bytes.
            this.respType = resp[6];
        }
        // The base parseStatus() marks the command stored under taskName as Success or Error. An
        // overriding parseStatus that returns Sent keeps the reply from counting.
        PacketStatus status = parseStatus(seq, resp, this.respType, respType);
        if (status == PacketStatus.Sent) {
            // still waiting for the matching response
            return -4;
        }
        // the stage waits on while a command it sent is still unanswered
        waitingResp = cmdMap.values().stream().anyMatch(c -> c.getStatus() == PacketStatus.Sent);

        // parse response type status
        if ((this.respType == (byte) 0xd0)
                || (this.respType == (byte) 0xd1)
                || (this.respType == 0x00)) {
            // The (byte) casts in the test above are needed because respType is signed: 0xd0
            // arrives as -48 and would never equal the int 208.
            this.completedTaskCount++;
        }
        // Returns the status as a signed byte, for example 0xd0 as -48.
        return this.respType;
    }

    protected Command createNvReadCommand(byte[] key) {
        int maxLength = 1000;
        Command cmd = new Command((byte) 90, 0x0A00);
        byte[] data = HexUtils.shortToBytes((short) maxLength);
        // The two key bytes are followed by the longest value to read, 1000, as two bytes from
        // HexUtils.shortToBytes, so key needs at least 2 bytes.
        cmd.setPayload(new byte[]{key[0], key[1], data[0], data[1]});

        return cmd;
    }

    @Override
    public boolean isCmdQueueEmpty() {
        return cmdQueue.isEmpty();
    }


    @Override
    public void prePoolCmdQueue() {
        // Only a queue of two or more is capped by prePollSize and sentCmdCount. A single command
        // is scheduled even when sentCmdCount is already past the limit.
        int size = cmdQueue.size();
        // pool command if command Queue size >0
        if (size != 0) {
            logger.d(taskName, "cmdQueueSize = " + size);
            if (size >= 2) {
                int limit;
                logger.d(taskName, "PrePollSize = " + getPrePollSize());
                logger.d(taskName, "gSentCmdCount = " + sentCmdCount);
                // getPrePollSize() returns prePollSize (default 4). With 6 queued and
                // sentCmdCount at 1, this polls three times (i = 1..3). Nothing is polled once
                // sentCmdCount reaches limit.
                limit = Math.min(size, getPrePollSize());
                // pool command from Queue to scheduler
                for (int i = sentCmdCount; i < limit; i++) {
                    pollCmdToScheduler();
                }
            } else {
                // if command Queue size <2 pool one command immediately
                pollCmdToScheduler();
            }
        }
    }

    /**
     * checks whether a response belongs to this stage
     */
    @Override
    public boolean isExpectedResp(int respType, int seq, byte[] buf) {
        if (this.relay) {
            logger.d(taskName, "is relay");
            // Relayed replies are checked on the outer magic first, then, after unwrapping, on the
            // inner type and id. A buffer under nine bytes is rejected before any parsing.
            if (buf.length < 9) {
                return false;
            }
            if (PacketParser.getMagic(buf) != 0x0D01) {
                return false;
            }
            byte[] data = PacketParser.unwrapRelay(buf);
            byte relaySeqData = PacketParser.getSeq(data);
            int relaySeqMagic = PacketParser.getMagic(data);
            if (relaySeqData != this.relayRespType || relaySeqMagic != this.relaySeq) {
                return false;
            } else {
                return true;
            }
        } else {
            // Plain replies match on the outer type and sequence id alone.
            if (respType != this.cmdRespType || seq != this.expectedSeq) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * checks whether all commands of the stage succeeded
     */
    @Override
    public boolean isCompleted() {
        // An empty cmdMap counts as completed. Each true result logs the time since startTime,
        // which start() sets.
        for (Command cmd : cmdMap.values()) {
            if (cmd.getStatus() != PacketStatus.Success) {
                return false;
            }
        }
        logElapsedTime();
        return true;
    }

    /**
     * checks whether the stage has been stopped
     */
    @Override
    public boolean isStopped() {
        return this.stopped;
    }

    /**
     * checks whether a sent command is waiting for its response
     */
    @Override
    public boolean isWaitingResp() {
        return this.waitingResp;
    }

    @Override
    public boolean isRelay() {
        return relay;
    }

    @Override
    public boolean isErrorOccurred() {
        return this.errorOccurred;
    }


    protected void logElapsedTime() {
        long elapsedTime = System.currentTimeMillis() - startTime;
        logger.d(taskName, "time elapsed: " + elapsedTime);
    }

    /**
     * resp status parser according response code
     */
    public PacketStatus parseStatus(int seq, byte[] resp, byte status, int respType) {
        logger.d(taskName, "resp status: " + status);
        // The base version ignores seq, resp and respType and decides from the status byte alone.
        return statusFromResp(status);
    }


    private void pollCmdToScheduler() {
        sentCmdCount++;
        logger.d(taskName, "poolCmdToSend gSentCmdCount = " + sentCmdCount);
        logger.d(taskName, "pollCmdQueue: sendToScheduler");
        // The stage itself is scheduled, not a command. A command is only taken from cmdQueue when
        // getData() runs, so sentCmdCount counts schedulings, not sends.
        deviceConn.getHostLink().scheduleItem(FotaTask.this);
    }


    public static void setCmdSentLimit(int val) {
        cmdSentLimit = val;
    }

    public static void setPrePollSize(int val) {
        prePollSize = val;
    }

    /**
     * sets the status of the command stored under the task name
     */
    protected PacketStatus statusFromResp(byte respType) {
        PacketStatus status = PacketStatus.NotSend;
        // Only the command stored under taskName is updated; with no such entry the result is
        // NotSend and nothing changes.
        Command cmd = cmdMap.get(taskName);
        if (cmd == null) {
            return status;
        }
        // 0xd0, 0xd1 and 0x00 mean success here, matching the count in handleResp(); any other
        // byte marks the command Error, which isRetryUpToLimit() requeues.
        if ((respType == (byte) 0xd0)
                || (respType == (byte) 0xd1)
                || (respType == 0x00)) {
            status = PacketStatus.Success;
        } else {
            status = PacketStatus.Error;
        }
        cmd.setStatus(status);
        return cmd.getStatus();
    }

    /**
     * runs the preparation, then polls queued commands to the scheduler
     */
    @Override
    public void start() {
        // A stopped stage does not restart: prepare() and scheduling are both skipped.
        if (stopped) {
            Log.d(taskName, "mIsStopped == true");
            return;
        }
        startTime = System.currentTimeMillis();
        prepare();
        // set totalTaskCount variable with command number
        totalTaskCount = cmdQueue.size();
        Log.d(taskName, "mInitQueueSize: " + totalTaskCount);
        prePoolCmdQueue();
    }

    /**
     * clears pending commands and marks the stage stopped
     */
    @Override
    public void stop() {
        if (cmdQueue != null) {
            // cmdMap is left as is, so later status checks still see the commands already tracked.
            cmdQueue.clear();
        }
        stopped = true;
    }

    /**
     * An inner class, so each instance belongs to a FotaTask instance. It holds one chunk: a
     * 4-byte header, the payload and the payload's SHA-256.
     */
    public class ChunkBuffer {
        public byte[] header;
        public byte[] payload;

        public byte[] checksum;
        public int length;
        public boolean valid;
        public boolean ready;
        /**
         * The bud's range for this chunk reads all 0xFF.
         */
        public boolean blank;

        public ChunkBuffer(byte[] head, byte[] data, int len) {
            // Over 0x1000 (4096) bytes the constructor returns at once, leaving header, payload
            // and checksum null, length 0 and valid false.
            if (len > 0x1000) {
                return;
            }
            // head needs at least four bytes and data at least len bytes, or arraycopy throws.
            this.header = new byte[4];
            this.payload = new byte[len];
            this.length = len;
            this.valid = true;
            this.ready = false;

            if (head != null) {
                System.arraycopy(head, 0, this.header, 0, 4);
            }

            // With null data the payload stays len zero bytes and checksum stays null.
            if (data != null) {
                System.arraycopy(data, 0, this.payload, 0, len);
                this.checksum = Sha256Digest.sha256(this.payload);
            }
        }
    }
}
