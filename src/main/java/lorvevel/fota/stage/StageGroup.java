/*
 * A subclass fills the queue in prepare. start resets the counters, runs prepare and schedules up
 * to stageOption sends (default 4) with the host connection, and each frame comes out through
 * getData. Answers pass isExpectedResp and then handleResp, which settles the matching command in
 * mCommandPool; the stage is complete when every pooled command has succeeded. isRetryUpToLimit
 * requeues the unsettled commands until one reaches its retry limit. The static fields are shared
 * by all stages, so earlier stages fill them for later ones.
 */
package lorvevel.fota.stage;

import app.bytes.HexUtils;
import app.bytes.Sha256Digest;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.device.DeviceRole2;
import app.host.TxScheduler;
import app.link.relay.PacketParser;
import app.link.relay.PacketWrapper;
import app.sdk.core.model.DevicePartner;
import bt.types.CommandPriority;
import com.app.fota.task.data.PartitionEntry;
import com.lorvevel.liblogger.LorvevelLogger;
import lorvevel.fota.FotaCallback2;
import lorvevel.fota.RaceFotaManager;
import lorvevel.fota.error.ErrorSource;
import lorvevel.fota.error.FotaErrorCode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The base of every lorvevel.fota stage. A stage queues its commands, to the agent or wrapped for the
 * partner (0x0D01), hands them to the link's scheduler a few at a time, and matches the answers,
 * direct or relayed, by id (stageType) and type (respType). What a flow learns on the way (the
 * partner, the partitions, the image's chunks) is kept in statics, as one update runs at a time.
 */
public abstract class StageGroup implements FotaStage, TxScheduler.TxData {
    /**
     * Pages per program command and commands in flight per stage; 0 keeps the default of 4.
     */
    protected static int stageConfig;
    /**
     * How many sends prePoolCmdQueue schedules at start; 0 or below means 4.
     */
    private static int stageOption;
    /**
     * The partner's (type, value) from the partner list, where relayed commands go.
     */
    protected static DevicePartner partner;
    /**
     * The partitions each bud reported (0x1C00), by role id.
     */
    protected static PartitionEntry[][] partitions = new PartitionEntry[2][];
    /**
     * The image being written, cut into chunks of at most 4 KB.
     */
    protected static List<Chunk> chunks = new ArrayList<>();

    protected LorvevelLogger mLogger = LorvevelLogger.getInstance();
    protected FotaCallback2 callback = FotaCallback2.getInstance();
    protected RaceFotaManager manager;
    protected int stageType;
    protected byte respType = 0x5D;
    /**
     * Commands still to be handed to the link; getData takes them one at a time.
     */
    protected Queue<Command> mQueue = new ConcurrentLinkedQueue<>();
    /**
     * Every command of the current run by key, in insertion order. isCompleted and
     * isRetryUpToLimit read this map, not the queue, and a key added twice keeps only the later
     * command.
     */
    protected Map<String, Command> mCommandPool = new LinkedHashMap<>();
    protected ErrorSource errorSource = ErrorSource.Agent;
    /**
     * Reported when a stage fails without setting a code of its own.
     */
    protected FotaErrorCode errorCode = FotaErrorCode.RESPONSE_TIMEOUT;
    protected boolean errorOccurred;
    protected StageType skipType = StageType.None;
    /**
     * The status of the last answer.
     */
    protected byte status;
    /**
     * Taken from the queue size right after prepare, before any command is sent.
     */
    protected int totalTaskCount;
    protected int completedTaskCount;
    private final HashMap<StageType, LinkedList<StageGroup>> skippedStages = new HashMap<>();
    /**
     * Set only by stop; once it is set, start returns at once.
     */
    private volatile boolean stopped;
    /**
     * Raised in getData, lowered in handleResp, and zeroed by start and isRetryUpToLimit.
     */
    protected volatile int waitingRespCount;

    protected StageGroup(RaceFotaManager manager) {
        this.manager = manager;
    }

    /**
     * Static, so the value affects every stage, not only one instance.
     */
    public static void setStageConfig(int config) {
        stageConfig = config;
    }

    public static void setStageOption(int option) {
        stageOption = option;
    }

    /**
     * Queues the stage's commands.
     */
    protected abstract void prepare();

    /**
     * The command an answer is for, after reading what it carries; by default the one queued
     * under the role's name.
     */
    protected Command answered(byte[] frame, DeviceRole2 role) {
        // Keyed by role name to match add(DeviceRole2, Command); a stage that files its commands
        // under other keys must override this.
        return mCommandPool.get(role.name());
    }

    protected void add(String key, Command command, boolean toPartner) {
        // The wrapped command is what gets queued and pooled, so the status handleResp sets lands
        // on what was actually sent.
        Command out = toPartner ? new PacketWrapper(partner, command) : command;
        mQueue.offer(out);
        mCommandPool.put(key, out);
    }

    protected void add(DeviceRole2 role, Command command) {
        // Only PARTNER commands are wrapped; the key is the role's name.
        add(role.name(), command, role == DeviceRole2.PARTNER);
    }

    protected static int address(DeviceRole2 role) {
        // The first partition reported by that bud; partitions for the role must already be filled
        // and not empty.
        return HexUtils.bytesToIntLE(partitions[role.getId()][0].address);
    }

    /**
     * [count]([partition id][role]...) of a bud's partitions, with extra bytes per partition.
     */
    protected static byte[] partitionList(DeviceRole2 role, int idAndRole, byte... extra) {
        PartitionEntry[] list = partitions[role.getId()];
        // Example: two partitions, idAndRole 2 and one extra byte 0x01 give 7 bytes,
        // [2][id][role][01][id][role][01]; with idAndRole 1 the role byte is left out.
        byte[] out = new byte[1 + list.length * (idAndRole + extra.length)];
        out[0] = (byte) list.length;
        for (int i = 0, at = 1; i < list.length; i++, at += idAndRole + extra.length) {
            out[at] = list[i].partitionId;
            if (idAndRole > 1) {
                out[at + 1] = list[i].role;
            }
            System.arraycopy(extra, 0, out, at + idAndRole, extra.length);
        }
        return out;
    }

    /**
     * Cuts the image into chunks of at most 4 KB from the address given.
     */
    protected static void load(InputStream input, int address) {
        chunks = new ArrayList<>();
        byte[] buffer = new byte[0x1000];
        try {
            // Each chunk gets its own copy, as the buffer is reused. Example: 5000 bytes from
            // 0x200000 give chunks at 0x200000 (4096 bytes) and 0x201000 (904 bytes).
            for (int n; (n = input.readNBytes(buffer, 0, buffer.length)) > 0; address += n) {
                chunks.add(new Chunk(address, Arrays.copyOf(buffer, n)));
            }
            input.close();
        } catch (IOException e) {
            // A read error is logged, and the chunks read before it are kept.
            LorvevelLogger.getInstance().e(e);
        }
    }

    /**
     * [address LE4][length LE4]
     */
    protected static byte[] range(int address, int length) {
        byte[] range = new byte[8];
        System.arraycopy(HexUtils.intToBytesLE(address), 0, range, 0, 4);
        System.arraycopy(HexUtils.intToBytesLE(length), 0, range, 4, 4);
        return range;
    }

    /**
     * 0x0431 [address LE4][length LE4]: the SHA-256 of a range of the bud's flash.
     */
    protected static Command digestCommand(int address, int length) {
        return new Command((byte) 0x5A, 0x0431, range(address, length));
    }

    @Override
    public void start() {
        if (stopped) {
            return;
        }
        // Clearing the queue, the pool and the counters lets the same stage object be started
        // again for a new run.
        mQueue.clear();
        mCommandPool.clear();
        completedTaskCount = 0;
        waitingRespCount = 0;
        skipType = StageType.None;
        prepare();
        totalTaskCount = mQueue.size();
        // prepare must run before totalTaskCount is taken and before anything is scheduled;
        // otherwise an empty queue would be counted and scheduled.
        prePoolCmdQueue();
    }

    @Override
    public void stop() {
        // Pooled commands keep their status; only the commands not yet sent are dropped.
        mQueue.clear();
        stopped = true;
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }

    @Override
    public boolean isWaitingResp() {
        return waitingRespCount > 0;
    }

    @Override
    public boolean isExpectedResp(int id, int type, byte[] data) {
        if (id == 0x0D01 && type == 0x5D) {
            // A relayed answer shorter than 15 bytes is not unwrapped and never counts as this
            // stage's.
            if (data.length < 15) {
                return false;
            }
            byte[] inner = PacketParser.unwrapRelay(data);
            // The inner frame must carry this stage's id and answer type, just as a direct answer
            // must.
            return PacketParser.getMagic(inner) == stageType && PacketParser.getSeq(inner) == respType;
        }
        return id == stageType && type == respType;
    }

    @Override
    public void handleResp(int id, byte[] data, int type) {
        boolean relayed = id == 0x0D01;
        byte[] frame = relayed ? PacketParser.unwrapRelay(data) : data;
        // For a relayed answer the status comes from the inner frame. It is kept for
        // isRespStatusSuccess even when the command is ignored below.
        status = PacketParser.getStatus(frame);
        Command command = answered(frame, relayed ? DeviceRole2.PARTNER : DeviceRole2.AGENT);
        // an answer for a command already settled (a resend's) changes nothing
        if (command == null || command.getStatus() == PacketStatus.Success) {
            return;
        }
        // Only an answer to an unsettled command lowers the count; a command left in Error is
        // still matched by a later answer.
        waitingRespCount--;
        command.setStatus(status == 0 ? PacketStatus.Success : PacketStatus.Error);
        if (status == 0) {
            completedTaskCount++;
        }
    }

    @Override
    public boolean isRespStatusSuccess() {
        return status == 0;
    }

    @Override
    public boolean isCompleted() {
        // An empty pool counts as complete, so a stage that queues nothing completes at once.
        for (Command command : mCommandPool.values()) {
            if (command.getStatus() != PacketStatus.Success) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isErrorOccurred() {
        return errorOccurred;
    }

    @Override
    public ErrorSource getErrorSource() {
        return errorSource;
    }

    @Override
    public FotaErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public String getErrorDetail() {
        // The stage's simple class name, a colon and the name of the error code.
        return getClass().getSimpleName() + ": " + errorCode;
    }

    @Override
    public int getCompletedTaskCount() {
        return completedTaskCount;
    }

    @Override
    public int getTotalTaskCount() {
        return totalTaskCount;
    }

    @Override
    public StageType getSkipType() {
        return skipType;
    }

    @Override
    public LinkedList<StageGroup> getSkippedStages(StageType type) {
        // Null when nothing was added for that type.
        return skippedStages.get(type);
    }

    public void addSkipStage(StageType type, StageGroup stage) {
        skippedStages.computeIfAbsent(type, t -> new LinkedList<>()).add(stage);
    }

    @Override
    public boolean isCmdQueueEmpty() {
        return mQueue.isEmpty();
    }

    @Override
    public int getWaitingRespCount() {
        return waitingRespCount;
    }

    @Override
    public byte getRespType() {
        return respType;
    }

    @Override
    public void pollCmdQueue() {
        // Schedules this stage once more; nothing is scheduled when the queue is empty.
        if (!mQueue.isEmpty()) {
            manager.getHostConnection().scheduleItem(this);
        }
    }

    @Override
    public void prePoolCmdQueue() {
        // Example: 10 queued commands with stageOption 0 schedule 4 sends; 2 queued commands
        // schedule 2.
        for (int i = Math.min(mQueue.size(), stageOption > 0 ? stageOption : 4); i > 0; i--) {
            manager.getHostConnection().scheduleItem(this);
        }
    }

    /**
     * Queues again what is not answered yet; true once a command has been resent as often as
     * allowed.
     */
    @Override
    public boolean isRetryUpToLimit() {
        // Commands still in flight count as lost: the queue and the waiting count are rebuilt from
        // the pool.
        mQueue.clear();
        waitingRespCount = 0;
        for (Command command : mCommandPool.values()) {
            if (command.getStatus() == PacketStatus.Success) {
                continue;
            }
            if (command.isRetryLimitReached()) {
                // Returns at the first command at its limit; unsettled commands before it are
                // already requeued, and those after it are not.
                return true;
            }
            command.prepareRetry();
            command.setStatus(PacketStatus.NotSend);
            mQueue.offer(command);
        }
        return false;
    }

    @Override
    public byte[] getData() {
        Command command = mQueue.poll();
        if (command == null) {
            return null;
        }
        command.setStatus(PacketStatus.Sent);
        // Each frame handed out raises the waiting count and restarts the manager's response
        // timer, so the timer runs from the latest send.
        waitingRespCount++;
        manager.restartRspTimer();
        return command.getRaw();
    }

    @Override
    public String getLockerKey() {
        // The same key for every stage.
        return "LorvevelFOTA";
    }

    @Override
    public CommandPriority getPriority() {
        return CommandPriority.Low;
    }

    /**
     * A piece of the image, its SHA-256, and what the bud holds at its address: the same (ready)
     * or erased flash (blank).
     */
    public static class Chunk {
        /**
         * ready and blank start false; the digest is taken once, when the chunk is built.
         */
        public final int address;
        public final byte[] data;
        public final byte[] digest;
        public boolean ready;
        public boolean blank;

        Chunk(int address, byte[] data) {
            this.address = address;
            this.data = data;
            this.digest = Sha256Digest.sha256(data);
        }
    }
}
