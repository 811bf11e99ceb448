/*
 * Connects to one target over SPP or GATT and moves RACE data both ways. The parser splits
 * outgoing data into chunks of at most maxPayloadSize and hands them to the
 * ConnectionStateMachine. Incoming bytes arrive through stateListener and wait in the rx queue,
 * and a single RxParsingThread parses them into frames for dataListeners. The state machine's
 * callbacks start the reader on connect, and clear the scheduler and stop the reader on
 * disconnect; bluetoothReceiver closes the bus when the target's A2DP link or the adapter goes
 * down. Construction registers the receiver, so releaseResource must follow once the host is no
 * longer used.
 */
package app.host;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import app.ble.link.ConnectionConfig;
import app.ble.gatt.GattConnection;
import app.bluetooth.spp.RfcommSppConnection;
import app.lorvevel.statemachine.ConnectionListener;
import app.lorvevel.statemachine.ConnectionStateMachine;
import app.transport.AbstractTransport;

/**
 * Concrete host. It picks the transport from the config type, drives a ConnectionStateMachine, and
 * listens for A2DP and adapter broadcasts. releaseResource must run to unregister the receiver.
 */
public class GeneralHost extends HostConnection {
    /**
     * Set by startRxThread on each connect and cleared by stopRxThread.
     */
    RxParsingThread rxThread;
    ConnectionStateMachine stateMachine;
    /**
     * Runs the host's reaction to each state machine event; connect and disconnect also manage the
     * reader thread and the scheduler.
     */
    private final ConnectionListener stateListener = new ConnectionListener() {
        @Override
        public void onConnected() {
            // startRxThread clears both queues first, so data received before the connection is
            // dropped. Listeners hear of it only after the reader is running.
            startRxThread();
            eventListeners.notifyHostConnected();
        }

        @Override
        public void onDisconnected() {
            // Scheduled items are cleared before listeners are told of the disconnect.
            scheduler.clear();
            eventListeners.notifyHostDisconnected();
            // The reader stops last, after listeners have heard of the disconnect.
            stopRxThread();
        }

        @Override
        public void onInitialized() {
            eventListeners.notifyHostInitialized();
        }

        @Override
        public void onDataReceived(byte[] data) {
            logger.d("GeneralHost", "onDataReceived");
            // Only queues the bytes; parsing and dispatch happen on RxParsingThread.
            enqueueRxPacket(data);
        }

        @Override
        public void onWaitingReady() {

            eventListeners.notifyHostWaitingConnectable();
        }

        // maxPayloadSize is only ever lowered, never raised above the value taken from the config.
        // For example, MTU 185 gives 182, applied only if it is smaller.
        @Override
        public void onMtuChanged(int newMtu) {
            // 3 bytes of the MTU are not available for payload
            int newPayload = newMtu - 3;
            if (newPayload < maxPayloadSize) {
                maxPayloadSize = newPayload;
            }
        }

        @Override
        public void onError(int code) {
            // The state machine's code reaches listeners unchanged.
            eventListeners.notifyHostError(code);
        }
    };
    /**
     * Reacts only to the target's A2DP state and the adapter's power state, closing the bus on
     * their way down; other actions fall through untouched.
     */
    public BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                // A missing extra reads as disconnected, which closes the bus below.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                logger.d("GeneralHost", "mA2dpListener: ACTION_CONNECTION_STATE_CHANGED");
                logger.d("GeneralHost", "state: " + state);

                BluetoothDevice mDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Ignores events for other devices. The address is compared case-insensitively.
                if (mDevice == null || linkTarget == null) {
                    return;
                }
                logger.d("GeneralHost", "BDA: " + mDevice.getAddress());
                if (!mDevice.getAddress().equalsIgnoreCase(linkTarget.getName())) {
                    return;
                }

                // Both DISCONNECTING and DISCONNECTED close the bus, so one A2DP disconnect can
                // call closeBus twice.
                if (state == BluetoothA2dp.STATE_DISCONNECTED) {
                    logger.d("GeneralHost", "BluetoothA2dp STATE_DISCONNECTED");
                    closeBus();
                }

                if (state == BluetoothA2dp.STATE_DISCONNECTING) {
                    logger.d("GeneralHost", "BluetoothA2dp STATE_DISCONNECTING");
                    closeBus();
                }

                return;
            }

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra defaults to STATE_OFF, which closes the bus.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                // TURNING_ON and ON are only logged; nothing here reopens the bus.
                switch (state) {
                    case BluetoothAdapter.STATE_TURNING_ON:
                        logger.d("GeneralHost", "BluetoothAdapter STATE_TURNING_ON");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        logger.d("GeneralHost", "BluetoothAdapter STATE_TURNING_OFF");
                        closeBus();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        logger.d("GeneralHost", "BluetoothAdapter STATE_ON");
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        logger.d("GeneralHost", "BluetoothAdapter STATE_OFF");
                        // STATE_OFF closes the bus even if TURNING_OFF already did.
                        closeBus();
                        break;
                }
                return;
            }

        }
    };

    /**
     * The base constructor runs first, then the link target, payload ceiling, transport, framing,
     * state machine and receiver are set in that order; the state machine has to come after the
     * transport it is given.
     */
    public GeneralHost(Context context, ConnectionConfig target) {
        //constructor
        super(context);
        this.linkTarget = target;
        // The config's MTU becomes the payload ceiling as is, with no 3-byte deduction; e.g.
        // config MTU 185 gives 185, and a later onMtuChanged(185) lowers it to 182.
        this.maxPayloadSize = target.getMtu();
        logger.d("GeneralHost", "bdAddr= " + this.linkTarget.getName() + ", linkType= " + target.getType());

        // For UNKNOWN, transport stays null and isBusOpen always returns false.
        switch (target.getType()) {
            case SPP:
                this.transport = new RfcommSppConnection(context);
                break;
            case GATT:
                this.transport = new GattConnection(context);
                break;
        }

        // H4 framing replaces the ChunkedTransport default set by the base constructor.
        this.setParserType(AbstractTransport.FrameFormat.H4);

        // The state machine gets the transport chosen above, which is null for UNKNOWN.
        stateMachine = new ConnectionStateMachine(linkTarget.getName(), this.transport, stateListener);

        // Register receiver to get bluetooth states.
        IntentFilter filter = new IntentFilter();
        // listen state of supported profiles
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        // listen state of bluetooth hardware
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered on the same context that releaseResource later unregisters from.
        context.registerReceiver(bluetoothReceiver, filter);
    }

    /**
     * A throwing connect is reported to listeners as error 2002 and returns false.
     */
    boolean connect() {
        logger.d("GeneralHost", "connect()");
        try {
            // true only means connect did not throw; the link's outcome comes later through
            // stateListener's callbacks.
            stateMachine.connect(linkTarget);
            return true;
        } catch (Exception e) {
            logger.e(e);
            eventListeners.notifyHostError(2002);
            // The failure is reported both through the error event and through the false return.
            return false;
        }
    }

    /**
     * Stops any earlier reader so only one thread consumes rxQueue. Queues and parser buffers are
     * reset so data from a previous link is not mixed in.
     */
    void startRxThread() {
        //clear queue
        stopRxThread();
        clearTxQueue();
        clearRxQueue();
        parser.clearPending();
        parser.clearFrames();

        logger.d("GeneralHost", "startRxThread()");
        rxThread = new RxParsingThread();
        rxThread.start();
    }// startRxThread

    /**
     * interrupt() is overridden to clear the running flag only. SystemClock.sleep ignores
     * interrupts, so the loop ends through the flag. join waits at most 1 s.
     */
    void stopRxThread() {
        try {
            if (rxThread != null) {
                // Synchronizing on the thread object keeps two stop calls from interrupting and
                // joining the same thread at once.
                synchronized (rxThread) {
                    if (rxThread != null) {
                        logger.d("GeneralHost", "stopRxThread");
                        rxThread.interrupt();
                        rxThread.join(1000);
                    }
                }
            }
        } catch (Exception e) {
            logger.e(e);
        }

        // Cleared even if join timed out.
        rxThread = null;
    }// stopRxThread

    @Override
    public boolean closeBus() {
        logger.d("GeneralHost", "closeBus()");
        // Only asks the state machine to disconnect; the scheduler, listeners and reader are dealt
        // with in onDisconnected.
        return stateMachine.disconnect();
    }

    @Override
    public boolean init() {
        logger.d("GeneralHost", "init()");
        return stateMachine.init();
    }

    @Override
    public boolean isBusOpen() {
        if ((stateMachine != null) && (transport != null)) {
            // Only a connected state counts as open; any other state is logged by name and reads
            // as closed.
            if (stateMachine.isConnected()) {
                return true;
            } else {
                String st = stateMachine.getCurrentState().getStateName();
                logger.d("GeneralHost", "currentState getLinkType: " + stateMachine.getDevice().getType());
                logger.d("GeneralHost", "currentState is " + st);
                return false;
            }
        } else {
            logger.d("GeneralHost", "mStateMachine or mPhysical is null");
            return false;
        }
    }

    @Override
    public boolean openBus() {
        logger.d("GeneralHost", "openBus()");
        return this.connect();
    }

    @Override
    public void releaseResource() {
        logger.d("GeneralHost", "releaseResource()");
        // A second call finds the receiver already unregistered, and Android's unregisterReceiver
        // then throws IllegalArgumentException.
        context.unregisterReceiver(bluetoothReceiver);
        stateMachine.destroy();
    }

    @Override
    public boolean reopen() {
        logger.d("GeneralHost", "reopen()");
        return stateMachine.reconnect();
    }

    /**
     * Splits data into chunks of at most maxPayloadSize and hands each chunk to the state machine
     * in order.
     */
    @Override
    public boolean send(byte[] data) {
        byte[] packet;

        this.logger.d("GeneralHost", "send() to " + stateMachine.getDevice().getName());
        // return false if bus is not opened
        if (!isBusOpen()) {
            this.logger.e("GeneralHost", "bus is not opened");
            return false;
        }
        // organize data to packet format
        if (parser.parseWithChunkSize(data, maxPayloadSize)) {
            this.logger.d("GeneralHost", "TxPacketQueueSize = " + parser.outputCount());
            // Chunks are peeked, sent, then dropped, so they leave in queue order;
            // stateMachine.send's result is not checked, and true is returned once all chunks were
            // handed over.
            while (parser.outputCount() > 0) {
                packet = parser.peekOutput();
                stateMachine.send(packet);
                parser.dropOutput();
            }
            return true;
        } else {
            this.logger.e("GeneralHost", "failed in parseTxDataToPacket");
            return false;
        }
    }

    @Override
    public void scheduleItem(TxScheduler.TxData item) {
        // Items queued here are cleared when the link disconnects.
        scheduler.schedule(item);
    }

    @Override
    public void unlockScheduler(String key) {
        logger.d("GeneralHost", "unlockScheduler()");
        scheduler.unlock(key);
    }

    /**
     * The only consumer of rxQueue, which the peek-then-remove pair relies on.
     */
    class RxParsingThread extends Thread {
        /**
         * volatile so the flag that stopRxThread clears from another thread is seen by this loop.
         */
        private volatile boolean running = true;

        @Override
        public void interrupt() {
            logger.d("GeneralHost", "RxParsingThread: interrupt");
            // Thread.interrupt is not called, so the thread's interrupt status is never set.
            running = false;
        }

        @Override
        public void run() {
            logger.d("GeneralHost", "RxParsingThread is running");
            // Polls every 1 ms while the queue is empty.
            while (running) {
                byte[] packet;
                if (rxQueueSize() == 0) {
                    SystemClock.sleep(1);
                    continue;
                }
                // Drains the queue packet by packet until it is empty, a parse fails, or the flag
                // clears.
                while (running) {
                    try {
                        if (rxQueueSize() == 0)
                            break;
                        packet = peekRxPacket();
                        removeRxPacket();
                        // The packet is already removed from the queue. If parsing fails, control
                        // returns to the outer polling loop. Frames are dispatched in order.
                        if (parser.parseInput(packet)) {
                            while (parser.frameCount() > 0) {
                                byte[] dispatch = parser.peekFrame();
                                // Listeners run on this reader thread, so a slow listener delays
                                // every later frame.
                                dataListeners.dispatchPacket(dispatch);
                                parser.dropFrame();
                            }
                        } else
                            break;
                    } catch (Exception e) {
                        // parsing errors are ignored, the next packet is processed
                    }
                }
            }
            // Reached only after the flag clears; packets still queued wait for the next reader,
            // and startRxThread clears them first.
            logger.d("GeneralHost", "RxParsingThread is stopped");
        }
    }
}
