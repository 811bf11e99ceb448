/*
 * A DumpManager drives a stage through a few calls. start queues the commands and schedules them,
 * getData runs on each transmit, and handleResp runs once isExpectedResp accepts a reply; doRetry
 * rebuilds everything from scratch. The flags shared across these calls are volatile and the
 * outgoing queue is concurrent, while commandMap is a plain LinkedHashMap that only send fills.
 */
package app.test.stage;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.dump.DumpManager;
import app.dump.LogDispatcher;
import app.host.TxScheduler;
import bt.types.CommandPriority;

/**
 * The base of the dump and log stages: one request/response step run by a DumpManager. start()
 * has the subclass queue its command (send) and hands one transmit entry per command to the host's
 * scheduler; getData() sends the next command and, if it asks for a reply, starts the manager's
 * response timer. The reply with raceId and raceType goes to onResponse with its status (byte 6),
 * which marks the command; the stage succeeds when every command in commandMap is Success. A
 * failed stage is retried up to maxRetry times; a critical one then stops the manager's queue.
 */
public abstract class BaseStage implements TxScheduler.TxData {
    protected LorvevelLogger Logger = LorvevelLogger.getInstance();
    protected LogDispatcher listener = LogDispatcher.getInstance();
    protected DumpManager device;
    protected String tag;
    /**
     * Used both as the id of every command createCommand builds and as the id a reply must carry;
     * subclasses set it before send runs.
     */
    protected int raceId;
    /**
     * The answer type that isExpectedResp requires; subclasses whose replies use another type
     * change it.
     */
    protected byte raceType = 0x5B;
    /**
     * Checked by the manager through isCritical after the retries run out.
     */
    protected boolean critical = false;
    /**
     * Only reported through expectsResponse; getData decides whether to wait from each command's
     * isNeedResp.
     */
    protected boolean expectResponse = true;
    /**
     * Volatile because handleResp writes it and the manager reads it later through isRespSuccess.
     */
    protected volatile boolean respSuccess = false;
    protected int errorCode = 0;
    /**
     * Concurrent, because start fills it while the scheduler drains it one command per getData
     * call.
     */
    protected Queue<Command> PacketQueue = new ConcurrentLinkedQueue<>();
    /**
     * Keeps send's insertion order; handleResp reads every entry to decide success.
     */
    protected Map<String, Command> commandMap = new LinkedHashMap<>();
    /**
     * Not reset by doRetry, so it counts across all attempts.
     */
    private int retryCount = 0;
    /**
     * With 2, a stage is sent at most three times: the first start plus two retries.
     */
    private int maxRetry = 2;
    /**
     * Set only while a sent command awaits its reply, so a late or repeated reply is rejected by
     * isExpectedResp.
     */
    private volatile boolean waitingResp = false;

    public BaseStage(DumpManager device) {
        this.device = device;
        // The runtime subclass name, used as the log tag and returned by getSimpleName.
        tag = getClass().getSimpleName();
    }

    /**
     * Queues the stage's command into PacketQueue and commandMap.
     */
    public abstract void send();

    /**
     * Handles the reply; a stage that expects none keeps this.
     */
    public void onResponse(int id, byte[] cmd, byte s, int v) {
    }

    protected Command createCommand(byte[] payload) {
        // Every command of a stage shares raceId, so set raceId before calling this.
        return new Command((byte) 0x5A, raceId, payload);
    }

    public void start() {
        send();
        // Takes the queue size once and schedules that many entries, one per command. Two queued
        // commands give two scheduled entries, and each getData call polls one command.
        for (int i = PacketQueue.size(); i > 0; i--) {
            device.getHostConnection().scheduleItem(this);
        }
    }

    @Override
    public byte[] getData() {
        Command cmd = PacketQueue.poll();
        if (cmd == null) {
            // Happens when the queue was emptied after scheduling, for example by doRetry's clear.
            return null;
        }
        if (cmd.isNeedResp()) {
            waitingResp = true;
            // The manager's timer starts only for commands that expect a reply; fire-and-forget
            // commands count as Success the moment they are sent.
            device.startRspTimer();
            cmd.setStatus(PacketStatus.Sent);
        } else {
            cmd.setStatus(PacketStatus.Success);
        }
        return cmd.getRaw();
    }

    @Override
    public String getLockerKey() {
        return DumpManager.LOCKER_KEY;
    }

    @Override
    public CommandPriority getPriority() {
        return CommandPriority.High;
    }

    public String getSimpleName() {
        return tag;
    }

    public boolean isExpectedResp(int id, byte type) {
        // All three must hold: a pending send, the stage's id, and its answer type.
        return waitingResp && id == raceId && type == raceType;
    }

    public void handleResp(byte[] packet) {
        waitingResp = false;
        // The status is byte 6, or -1 when the packet is too short to have one. The id and type
        // passed on are the stage's own, not read from the packet.
        onResponse(raceId, packet, packet.length > 6 ? packet[6] : -1, raceType);
        // Starts true and is ANDed over every command, so one non-Success command fails the stage.
        // An empty commandMap counts as success, and onResponse must mark the commands before this
        // loop runs.
        respSuccess = true;
        for (Command cmd : commandMap.values()) {
            respSuccess &= cmd.getStatus() == PacketStatus.Success;
        }
    }

    /**
     * Sends the stage's command again while retries are left.
     */
    public boolean doRetry() {
        // Pre-increment: calls one and two retry, and the third returns false without sending.
        if (++retryCount > maxRetry) {
            return false;
        }
        Logger.d(tag, "start to retry");
        // Both are cleared first, so stale entries can neither be sent again nor keep respSuccess
        // false, and start schedules only the freshly queued commands.
        PacketQueue.clear();
        commandMap.clear();
        start();
        return true;
    }

    public boolean expectsResponse() {
        return expectResponse;
    }

    public boolean isRespSuccess() {
        return respSuccess;
    }

    public boolean isCritical() {
        return critical;
    }
}
