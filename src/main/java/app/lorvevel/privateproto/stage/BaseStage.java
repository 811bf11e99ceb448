/*
 * Runs one request/response step of the private protocol. A subclass fills cmdQueue and cmdMap in
 * enqueueCommands. start() and pollCmdQueue schedule the stage on the host connection, and getData
 * hands out the next queued command's bytes when asked. Each incoming packet goes through
 * handleResp, which filters on header and type, reads the status byte and lets the subclass's
 * onResponse mark commands Success. cmdQueue holds only what is still to be sent, while cmdMap
 * keeps every command of the round, so isCompleted and doRetry can find the ones that have not
 * succeeded.
 */
package app.lorvevel.privateproto.stage;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.core.link.host.packet.Command;
import app.core.link.host.packet.PacketStatus;
import app.link.relay.PacketParser;
import bt.types.CommandPriority;
import app.host.TxScheduler;
import app.lorvevel.privateproto.LorvevelPrivateController;
import app.lorvevel.privateproto.PrivateListenerMgr;
import app.bytes.HexUtils;

public class BaseStage implements PrivateStage, TxScheduler.TxData {
    protected String stageName = "PrivateStage_ReadFlash";
    /**
     * Written by handleResp after each matching packet and read through isRespStatusSuccess;
     * volatile, so a read on another thread sees the latest write.
     */
    protected volatile boolean respSuccess;
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    public PrivateListenerMgr chipData = PrivateListenerMgr.getInstance();
    private boolean stopped = false;
    protected boolean stopWhenFail = false;
    /**
     * Compared with retryCount, which is only ever raised, in doRetry, so the limit covers the
     * whole life of the stage.
     */
    protected int maxRetry = 2;
    protected int retryCount = 0;
    /**
     * Stays -1 until the first matching response; handleResp then stores the packet's status byte
     * here, and onResponse may replace it with 0.
     */
    protected byte statusCode = -1;
    protected int expectedCmdId = 0;
    protected byte expectedSubCmd = (byte)0x5B;
    private int initQueueSize = 0;
    private int successCount = 0;
    protected CommandPriority priority = CommandPriority.High;
    private boolean waitingResp = false;
    /**
     * Commands still to be sent; getData removes one per call, and doRetry rebuilds it.
     */
    protected Queue<Command> cmdQueue;
    /**
     * Every command of the current round, keyed by a string the stage chooses; entries stay after
     * sending so their status can be read later, and enqueueing again with the same keys replaces
     * them.
     */
    protected Map<String, Command> cmdMap;

    protected boolean useSecure = false;
    protected int secureHeader = 0x0d01;
    protected byte secureSub = 0x5d;

    /**
     * Number of sends pollBatch schedules at once when at least two commands wait.
     */
    private static int prePollCount = 4;
    /**
     * Pause before each pollCmdQueue send; at 0 the sleep is skipped.
     */
    private static int pollDelayMs = 0;

    protected LorvevelPrivateController stageHost;

    public static int getPrePollCount() {
        return prePollCount;
    }

    public BaseStage(LorvevelPrivateController host) {
        stageHost = host;
        cmdQueue = new ConcurrentLinkedQueue<>();
        cmdMap = new LinkedHashMap<>();
        expectedSubCmd = (byte)0x5b;
        // Default name only; each stage shown replaces it with its own fixed string after super
        // returns.
        stageName = getClass().getSimpleName();
    }

    private void sendNextToHost() {
        // Schedules the stage, not a particular command: getData later takes whatever command
        // heads the queue at that moment.
        stageHost.getHostConnection().scheduleItem(this);
    }

    protected void enqueueCommands(){
        // Calling this throws NullPointerException, so a stage must override it to fill cmdQueue
        // and cmdMap before start or a refill in doRetry.
        throw null;
    }

    protected void onResponse(int headerId, byte[] packet, byte statusCode, int cmdId) {
        throw null;
    }

    public boolean isQueueEmpty() {
        return cmdQueue.isEmpty();
    }

    /**
     * With maxRetry 2, the third call gives up. The commands not answered with success go to the
     * head of the queue, so the retry resends the failed one; the queue is refilled only when
     * still empty, and the send is posted to the main looper.
     */
    @Override
    public boolean doRetry() {
        boolean isNeedRetry = true;
        retryCount++;

        if (retryCount <= maxRetry) {
            // Copy taken before clearing so the commands not yet sent can go back after the failed
            // ones. Example: C1 Success, C2 sent but unanswered, C3 still queued gives the queue
            // C2, C3.
            Queue<Command> unsent = new ConcurrentLinkedQueue<>(cmdQueue);
            cmdQueue.clear();
            for (Command cmd : cmdMap.values()) {
                // Queued commands are not Success either, so without the contains check they would
                // be added twice.
                if (cmd.getStatus() != PacketStatus.Success && !unsent.contains(cmd)) {
                    cmdQueue.offer(cmd);
                }
            }
            cmdQueue.addAll(unsent);
            if (isQueueEmpty()) {
                enqueueCommands();
            }
            logger.d(stageName, "start to retry");
            // The post is asynchronous, so doRetry returns before any send is scheduled.
            new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    pollCmdQueue();
                }
            });
        } else {
            isNeedRetry = false;
        }

        return isNeedRetry;
    }

    public void pollBatch() {
        int cnt = cmdQueue.size();
        if (cnt != 0) {
            // With two or more queued it schedules prePollCount sends (4) even if only two wait;
            // the extra getData calls then find an empty queue and return null. A single command
            // gets one send.
            if (cmdQueue.size() >= 2) {
                logger.d(stageName, " PrePollSize = " + getPrePollCount());
                for (int i = 0; i < getPrePollCount(); i++) {
                    sendNextToHost();
                }
            } else {
                sendNextToHost();
            }
        }
    }

    @Override
    public byte[] getData() {
        logger.d(stageName, "getData()");

        Command cmd = cmdQueue.poll();
        byte[] ret = null;

        if (cmd != null) {
            if (cmd.isNeedResp()) {
                // The host's response timer starts only for commands that expect a reply.
                waitingResp = true;
                stageHost.startRspTimer();
            }

            ret = cmd.getRaw();

        } else {
            logger.d(stageName, "getData(): cmd is null");
        }

        return ret;
    }

    @Override
    public String getLockerKey() {
        // Every stage shown returns this same key.
        return "LorvevelPrivate";
    }

    @Override
    public CommandPriority getPriority() {
        return priority;
    }

    @Override
    public String getSimpleName() {
        return stageName;
    }

    @Override
    public void handleResp(int headerId, byte[] packet, int type) {
        logger.d(stageName, "Rx packet: " + HexUtils.toHexString(packet));
        int actualCmdId = headerId;
        int cmdId = type;

        // A packet with another header or type returns here and leaves respSuccess and statusCode
        // unchanged.
        if (actualCmdId != expectedCmdId ||
                cmdId !=  expectedSubCmd) {
            return;
        }

        respSuccess = false;
           int status;
        // The outer packet must already have passed the check above; its unwrapped payload must
        // then carry secureSub and secureHeader.
        if (useSecure) {
            // the secure response is unwrapped and handled as its payload
            packet = PacketParser.unwrapRelay(packet);
            cmdId = PacketParser.getSeq(packet);
            actualCmdId = PacketParser.getMagic(packet);
            if (cmdId != secureSub
             || actualCmdId != secureHeader) {
                return;
            }
            status = PacketParser.getStatus(packet);
        } else {
            // the status byte sits further back for 0x0900 and 0x0901
            if (actualCmdId == 0x0900 || actualCmdId == 0x0901)
                status = packet[8];
            else
                status = packet[6];
        }
        // The fixed offsets above need at least 7 bytes, or 9 for 0x0900 and 0x0901; a shorter
        // packet throws ArrayIndexOutOfBoundsException out of handleResp.
        statusCode = (byte)status;

        // onResponse runs before the status test below. A subclass that sets statusCode to 0 there
        // makes the reply count as a success even when the packet's byte was not 0. One that
        // leaves it keeps the packet's own status.
        onResponse(actualCmdId, packet, statusCode, cmdId);

        if (statusCode == 0) {
            respSuccess = true;
            successCount++;
        } else {
            respSuccess = false;
        }

        logger.d(stageName, "mStatusCode =" + statusCode);
        logger.d(stageName, "mIsRespSuccess =" + respSuccess);
    }

    @Override
    public boolean isCompleted() {
        boolean ret = true;

        // An empty map counts as completed; otherwise a single command without Success status
        // gives false.
        for (Command cmd : cmdMap.values()) {
            if (cmd.getStatus() != PacketStatus.Success) {
                ret = false;
                break;
            }
        }

        return ret;
    }

    @Override
    public boolean isExpectedResp(int headerId, int cmdId, byte[] packet) {
        boolean ret = false;
        try {
            if (useSecure) {

                int len = packet.length;
                // Secure packets shorter than 9 bytes are rejected before unwrapping; an exception
                // from parsing is logged and yields false.
                if (len < 9) return false;

                byte[] payload = PacketParser.unwrapRelay(packet);
                int bActualCmdId = PacketParser.getSeq(payload);
                int bActualHeaderId = PacketParser.getMagic(payload);
                if (bActualCmdId == secureSub
                 && bActualHeaderId == secureHeader) {
                    ret = true;
                }
            } else {
                if (cmdId == expectedSubCmd && headerId == expectedCmdId) {
                    ret = true;
                }
            }
        } catch (Exception ex) {
            logger.e(stageName, ex.getMessage());
        }

        return ret;
    }

    @Override
    public boolean isRespStatusSuccess() {
        return respSuccess;
    }

    @Override
    public boolean isStopWhenFail() {
        return stopWhenFail;
    }

    @Override
    public boolean isWaitingResp() {
        return waitingResp;
    }

    @Override
    public void pollCmdQueue() {
        logger.d(stageName, " pollCmdQueue mCmdPacketQueue.size() = " + cmdQueue.size());

        if (cmdQueue.size() != 0) {
            // The sleep runs on the calling thread, which after doRetry is the main looper.
            if(pollDelayMs > 0)
                android.os.SystemClock.sleep(pollDelayMs);
            sendNextToHost();
        }
    }

    @Override
    public void start() {
        if (stopped) {
            logger.d(stageName, "mIsStopped = true");
            return;
        }

        enqueueCommands();
        // Recorded only for the log line below.
        initQueueSize = cmdQueue.size();

        logger.d(stageName, "mInitQueueSize: " + initQueueSize);

        pollBatch();
    }

}
