/*
 * Each stage object both builds its commands and serves as the transmit item the scheduler pulls
 * from: one scheduleItem per queued command, one getData per send. Replies arrive through
 * isExpectedResp and handleResp. The outcome lives in respSuccess and waitingResp, which the
 * manager reads. doRetry rebuilds the whole request from empty queues.
 */
package app.mmi.stage;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.host.TxScheduler;
import app.listener.MmiListenerMgr;
import app.mmi.stage2.Stage;
import app.sdk.core.callback.MmiHostCallback;
import app.sdk.core.model.DevicePartner;
import bt.types.CommandPriority;

/**
 * The base of every MMI stage: one request/response step run by an MMI manager. start() has the
 * subclass build its commands (buildRequest) and hands one transmit entry per command to the
 * host's scheduler; getData() sends the next command and starts the manager's response timer.
 * A reply with the expected id and type (for a relayed stage: the 0x0D01 wrapper, then the inner
 * id and type) is unwrapped and passed to onResponse, which marks its command. The stage
 * succeeds when every command it recorded in commandMap is Success; a failed stage is retried up
 * to maxRetry times.
 */
public abstract class MmiStage implements Stage, TxScheduler.TxData {
    protected static final int RELAY_ID = 0x0D01;
    protected String stageName;
    protected LorvevelLogger logger = LorvevelLogger.getInstance();
    protected MmiListenerMgr listenerMgr;
    protected MmiHostCallback mmiHost;

    /**
     * The id and type of the expected reply; for a relayed stage, of the outer wrapper.
     */
    protected int commandId = 0x0A00;
    protected byte packetType = 0x5B;
    /**
     * relayPacketId and relayPacketType are compared with the inner reply only when relay is set.
     */
    protected int relayPacketId;
    protected byte relayPacketType = 0x5B;
    protected boolean relay = false;

    protected Queue<Command> packetQueue = new ConcurrentLinkedQueue<>();
    /**
     * sendPacket always uses stageName as the key, so this map holds at most one command, the last
     * one queued; handleResp judges success from that command alone.
     */
    protected Map<String, Command> commandMap = new LinkedHashMap<>();

    protected boolean completed = false;
    protected boolean stopWhenFail = false;
    protected boolean customized = false;
    protected boolean twoWay = false;
    protected boolean flipParity = false;
    protected int resultCode = -1;
    protected int retryCount = 0;
    protected int maxRetry = 2;
    protected int priority;
    protected int timeoutMs;

    /**
     * Volatile, so a reader on another thread sees the latest write without locking.
     */
    private volatile boolean waitingResp = false;
    private volatile boolean respSuccess = false;

    public MmiStage(MmiHostCallback host) {
        mmiHost = host;
        listenerMgr = host.getListenerMgr();
        stageName = getClass().getSimpleName();
    }

    /**
     * Builds the stage's commands into packetQueue and commandMap.
     */
    protected abstract void buildRequest();

    /**
     * Handles the reply, already unwrapped for a relayed stage; status is byte 6 (byte 8 for
     * 0x0900 and 0x0901).
     */
    protected abstract void onResponse(int id, byte[] frame, byte status, int type);

    /**
     * Queues a command and records it under the stage's name.
     */
    protected void sendPacket(Command cmd) {
        packetQueue.offer(cmd);
        commandMap.put(stageName, cmd);
    }

    /**
     * An NV read (0x0A00) of the key given low byte first, for at most 1000 bytes; relayed to the
     * partner when the stage relays.
     */
    protected Command createCommand(byte[] key) {
        // The 1000-byte cap goes in the two bytes after the key, making a four-byte payload.
        byte[] max = HexUtils.shortToBytes((short) 1000);
        Command cmd = new Command((byte) 0x5A, 0x0A00, new byte[]{key[0], key[1], max[0], max[1]});
        return relay ? wrapRelay(cmd) : cmd;
    }

    /**
     * Wraps a command for the partner: 0x0D01 carrying the partner's (type, value) and the whole
     * inner frame. Without a known partner, the first partner slot (5, 0) is addressed.
     */
    protected Command wrapRelay(Command inner) {
        DevicePartner partner = mmiHost.getPartnerInfo();
        byte[] raw = inner.getRaw();
        // The payload is two bytes longer than the inner frame: partner type and value come first,
        // then the frame unchanged.
        byte[] payload = new byte[raw.length + 2];
        payload[0] = partner == null ? 5 : partner.type;
        payload[1] = partner == null ? 0 : partner.value;
        System.arraycopy(raw, 0, payload, 2, raw.length);
        return new Command((byte) 0x5A, RELAY_ID, payload);
    }

    @Override
    public void start() {
        buildRequest();
        // The count is taken once before any send, so exactly one scheduleItem call is made per
        // queued command even if getData starts draining the queue meanwhile.
        for (int i = packetQueue.size(); i > 0; i--) {
            mmiHost.getHost().scheduleItem(this);
        }
    }

    @Override
    public byte[] getData() {
        Command cmd = packetQueue.poll();
        // This is null when the scheduler asks more times than commands were queued, e.g. after
        // release() has emptied the queue.
        if (cmd == null) {
            logger.d(stageName, "getData(): cmd is null");
            return null;
        }
        // Only a command that needs a reply arms the timer and sets waitingResp; the others are
        // just marked Sent.
        if (cmd.isNeedResp()) {
            waitingResp = true;
            mmiHost.startRspTimer();
        }
        cmd.setStatus(PacketStatus.Sent);
        return cmd.getRaw();
    }

    @Override
    public String getLockerKey() {
        // Every MMI stage returns this same key.
        return "LorvevelMMI";
    }

    @Override
    public CommandPriority getPriority() {
        return CommandPriority.High;
    }

    @Override
    public String getSimpleName() {
        return stageName;
    }

    @Override
    public boolean isExpectedResp(int id, int type, byte[] frame) {
        // The type is cast to a byte, so it is compared with the byte packetType by its low 8
        // bits.
        if (id != commandId || (byte) type != packetType) {
            return false;
        }
        if (!relay) {
            return true;
        }
        byte[] inner = unwrapRelay(frame);
        // The inner id is bytes 4 and 5 read low byte first; e.g. 00 17 at those positions gives
        // 0x1700.
        return inner != null && HexUtils.bytesToIntBE(inner[5], inner[4]) == relayPacketId
                && inner[1] == relayPacketType;
    }

    @Override
    public void handleResp(int id, byte[] frame, int type) {
        logger.d(stageName, "Rx packet: " + HexUtils.toHexString(frame));
        if (relay) {
            // From here on the subclass sees only the inner frame, its id and its type, so
            // onResponse is written the same way with or without relay.
            frame = unwrapRelay(frame);
            id = HexUtils.bytesToIntBE(frame[5], frame[4]);
            type = frame[1];
        }
        byte status = 0;
        // A frame too short to hold the status byte reports status 0.
        if (id == 0x0900 || id == 0x0901) {
            status = frame.length > 8 ? frame[8] : 0;
        } else if (frame.length > 6) {
            status = frame[6];
        }
        waitingResp = false;
        onResponse(id, frame, status, type);
        // Success is recomputed on every reply: it is true only when every recorded command is now
        // marked Success, which onResponse must have done.
        respSuccess = true;
        for (Command cmd : commandMap.values()) {
            if (cmd.getStatus() != PacketStatus.Success) {
                respSuccess = false;
                break;
            }
        }
        logger.d(stageName, "resp success: " + respSuccess);
    }

    /**
     * The inner frame of a 0x0D01 relay reply: [05][type][len][01 0D][partner type][partner value]
     * [inner frame]. Null when there is none.
     */
    protected static byte[] unwrapRelay(byte[] frame) {
        // Fourteen bytes guarantee at least six inner bytes, enough for the id at bytes 4 and 5
        // and the type at byte 1 that callers read.
        if (frame.length < 14) {
            return null;
        }
        byte[] inner = new byte[frame.length - 8];
        System.arraycopy(frame, 8, inner, 0, inner.length);
        return inner;
    }

    /**
     * Rebuilds and resends the commands while retries are left.
     */
    @Override
    public boolean doRetry() {
        // The count is raised before the check: with maxRetry 2, the second call still resends and
        // the third returns false, so a stage goes out at most three times.
        retryCount++;
        if (retryCount > maxRetry) {
            return false;
        }
        logger.d(stageName, "start to retry");
        // Both are emptied first; otherwise start() would schedule the leftovers of the failed
        // attempt again alongside the rebuilt commands.
        packetQueue.clear();
        commandMap.clear();
        start();
        return true;
    }

    @Override
    public boolean isWaitingResp() {
        return waitingResp;
    }

    @Override
    public boolean isRespStatusSuccess() {
        return respSuccess;
    }

    @Override
    public boolean isStopWhenFail() {
        return stopWhenFail;
    }

    public boolean isCustomized() {
        return customized;
    }

    /**
     * Drops what is still queued; the stage waits for nothing more.
     */
    public void release() {
        // Any scheduler slots already booked for this stage then get null from getData.
        packetQueue.clear();
        waitingResp = false;
    }
}
