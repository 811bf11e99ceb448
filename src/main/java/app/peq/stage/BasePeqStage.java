/*
 * Runs one step of an EQ command as a batch of requests whose answers are matched back by id. A
 * subclass fills the batch from buildRequest through send, nvRead or nvWrite. start clears the
 * per-run state before calling it, so anything buildRequest reads, relay included, must be set
 * before start. send fills commands, ids and packetQueue together: getData drains the queue as the
 * scheduler asks for bytes, while handleResponse marks entries of the lists as answers arrive.
 * isCompleted and hasError are read from those marks.
 */
package app.peq.stage;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.bytes.HexUtils;
import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.host.TxScheduler;
import app.lorvevel.session.PeqStage;
import app.peq.PeqManager;
import app.peq.StateTracker;
import app.peq.model.PeqData;
import bt.types.CommandPriority;

/**
 * The base of every EQ stage: one request/response step of a PeqManager command. start() has the
 * subclass build its commands (buildRequest) and hands one transmit entry per command to the
 * host's scheduler, under the locker key "LorvevelPEQ" that PeqManager releases at the end of the
 * command; getData() sends the next command and starts the manager's response timer. A relayed
 * stage wraps each command for the partner as 0x0D01 [5][0][inner frame], answered as 0x5D
 * [5][value][inner answer]. An answer (type 0x5B) with the id of a sent command is passed to
 * onResponse with its data: after the status byte 6, or for an NV read [length LE][item], the
 * item. The stage is completed when every command is answered with status 0, and in error when one
 * is answered otherwise.
 *
 * The EQ items are NV items, read with 0x0A00 [key LE][max LE] and written with 0x0A01 [key LE]
 * [data]: the record list 0xF278, the running index 0xF279 (one byte, 1-based), the backup record
 * list 0xF27A, the audio path 0xF27B (the coefficient key in use, LE16), and for custom slot n
 * (0..3) the coefficients 0xF27C + n, the UI blob 0xF280 + n and the UI-ext blob 0xF284 + n. The
 * other EQ commands: 0x0F00 real-time coefficients, 0x0F01 select group, 0x0F02 sync, 0x0F03
 * reload saved EQ, 0x0F04 finish, each answered 0x5B [status].
 */
public abstract class BasePeqStage implements PeqStage, TxScheduler.TxData {
    protected static final int NV_READ = 0x0A00;
    protected static final int NV_WRITE = 0x0A01;
    protected static final int NV_RECLAIM = 0x0A03;
    protected static final int RELAY = 0x0D01;
    protected static final int PEQ_REALTIME = 0x0F00;
    protected static final int PEQ_SELECT = 0x0F01;
    protected static final int PEQ_SYNC = 0x0F02;
    protected static final int PEQ_RELOAD = 0x0F03;
    protected static final int PEQ_FINISH = 0x0F04;
    protected static final int NV_RECORDS = 0xF278;
    protected static final int NV_RUNNING = 0xF279;
    protected static final int NV_BACKUP = 0xF27A;
    protected static final int NV_AUDIO_PATH = 0xF27B;
    protected static final int NV_COEF = PeqData.NV_CUSTOM_COEF;
    protected static final int NV_UI = 0xF280;
    protected static final int NV_UI_EXT = 0xF284;
    private static final int MAX_RETRY = 2;

    protected final PeqManager peqManager;
    protected final PeqData peqData;
    protected final StateTracker stateTracker = StateTracker.getInstance();
    protected final LorvevelLogger logger = LorvevelLogger.getInstance();
    protected final String stageName = getClass().getSimpleName();
    /**
     * Whether the commands go to the partner through the 0x0D01 relay.
     */
    protected boolean relay = false;

    /**
     * Kept in step with ids: entry i of both comes from the i-th send and is the i that onResponse
     * receives.
     */
    private final List<Command> commands = new ArrayList<>();
    /**
     * Holds the id passed to send, never RELAY, so relayed answers match after unwrapping.
     */
    private final List<Integer> ids = new ArrayList<>();
    private final Queue<Command> packetQueue = new ConcurrentLinkedQueue<>();
    private volatile boolean waitingResp = false;
    private volatile boolean error = false;
    private int retryCount = 0;

    protected BasePeqStage(PeqManager peqManager) {
        this.peqManager = peqManager;
        this.peqData = peqManager.peqData;
    }

    /**
     * Builds the stage's commands with send, nvRead and nvWrite.
     */
    protected abstract void buildRequest();

    /**
     * Takes the data of the answer to the i-th command; false if the data is unusable.
     */
    protected boolean onResponse(int i, byte[] data) {
        return true;
    }

    protected void send(int id, byte[] payload) {
        Command cmd = new Command((byte) 0x5A, id, payload);
        if (relay) {
            // The whole framed command becomes the relay payload after [5][0]; outer[1] stays 0
            // from array creation, so an 8-byte frame goes out as 10 bytes.
            byte[] inner = cmd.getRaw();
            byte[] outer = new byte[inner.length + 2];
            outer[0] = 5;
            System.arraycopy(inner, 0, outer, 2, inner.length);
            cmd = new Command((byte) 0x5A, RELAY, outer);
        }
        commands.add(cmd);
        ids.add(id);
        packetQueue.offer(cmd);
    }

    /**
     * Reads an NV item of at most 1000 bytes.
     */
    protected void nvRead(int key) {
        send(NV_READ, concat(HexUtils.shortToBytes((short) key), HexUtils.shortToBytes((short) 1000)));
    }

    protected void nvWrite(int key, byte[] data) {
        // A null data sends the key alone.
        send(NV_WRITE, concat(HexUtils.shortToBytes((short) key), data == null ? new byte[0] : data));
    }

    protected static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    @Override
    public void start() {
        // Clearing first lets doRetry rerun start without old commands or statuses leaking into
        // isCompleted.
        commands.clear();
        ids.clear();
        packetQueue.clear();
        error = false;
        waitingResp = false;
        buildRequest();
        // One scheduler entry per command, each popping one command in getData; with no commands
        // nothing is scheduled.
        for (int i = commands.size(); i > 0; i--) {
            peqManager.getHost().scheduleItem(this);
        }
    }

    @Override
    public byte[] getData() {
        Command cmd = packetQueue.poll();
        if (cmd == null) {
            logger.d(stageName, "getData(): cmd is null");
            return null;
        }
        // Only commands marked Sent can take an answer in handleResponse.
        cmd.setStatus(PacketStatus.Sent);
        waitingResp = true;
        peqManager.startRspTimer();
        return cmd.getRaw();
    }

    @Override
    public void handleResponse(int eventId, byte[] packet, byte frameType) {
        byte[] frame = packet;
        if (relay) {
            // 14 is the 8 bytes before the inner frame (6-byte outer header, then [5][value]) plus
            // a 6-byte inner header. After this block, eventId and frameType describe the inner
            // frame, so matching works the same for relayed and direct stages.
            if (eventId != RELAY || frameType != 0x5D || packet.length < 14) {
                return;
            }
            frame = Arrays.copyOfRange(packet, 8, packet.length);
            // Bytes 4-5 hold the id low byte first: 00 0A there gives 0x0A00.
            eventId = HexUtils.bytesToIntBE(frame[5], frame[4]);
            frameType = frame[1];
        }
        if (frameType != 0x5B) {
            return;
        }
        // The earliest command still Sent with this id takes the answer, so same-id reads, as in
        // StopStage, pair with answers in send order; an answer matching none is dropped.
        for (int i = 0; i < commands.size(); i++) {
            Command cmd = commands.get(i);
            if (cmd.getStatus() != PacketStatus.Sent || ids.get(i) != eventId) {
                continue;
            }
            logger.d(stageName, "Rx packet: " + HexUtils.toHexString(packet));
            boolean ok;
            if (eventId == NV_READ) {
                // An NV read answer has no status byte: bytes 6-7 are the length, low byte first,
                // and the item is cut at the frame's end. A 12-byte frame with 03 00 there gives
                // bytes 8..10; with 10 00 it gives bytes 8..11.
                ok = frame.length >= 8 && onResponse(i, Arrays.copyOfRange(frame, 8,
                        Math.min(frame.length, 8 + HexUtils.bytesToIntBE(frame[7], frame[6]))));
            } else {
                // A nonzero status, or a frame of 6 bytes or fewer, fails the command without
                // calling onResponse.
                ok = frame.length > 6 && frame[6] == 0 && onResponse(i, Arrays.copyOfRange(frame, 7, frame.length));
            }
            cmd.setStatus(ok ? PacketStatus.Success : PacketStatus.Error);
            // Only start clears error, so one failed answer keeps hasError true for the run even
            // if later commands succeed.
            error |= !ok;
            break;
        }
        waitingResp = commands.stream().anyMatch(c -> c.getStatus() == PacketStatus.Sent);
    }

    @Override
    public boolean hasError() {
        return error;
    }

    @Override
    public boolean isCompleted() {
        return !commands.isEmpty() && commands.stream().allMatch(c -> c.getStatus() == PacketStatus.Success);
    }

    /**
     * Sends the commands again while retries are left.
     */
    @Override
    public boolean doRetry() {
        // retryCount survives start, so an instance restarts at most twice: the first two calls
        // return true, the third false.
        if (++retryCount > MAX_RETRY) {
            return false;
        }
        logger.d(stageName, "start to retry");
        start();
        return true;
    }

    @Override
    public boolean isWaitingResp() {
        return waitingResp;
    }

    @Override
    public String getSimpleName() {
        return stageName;
    }

    @Override
    public String getLockerKey() {
        return "LorvevelPEQ";
    }

    @Override
    public CommandPriority getPriority() {
        return CommandPriority.High;
    }
}
