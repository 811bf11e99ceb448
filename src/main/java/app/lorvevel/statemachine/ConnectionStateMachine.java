/*
 * Drives one Bluetooth link, either an RFCOMM SPP connection or a GATT connection, through
 * disconnected, readiness-check, connecting, connected, initializing and disconnecting states.
 * Public methods and transport callbacks only post numbered messages, and the current state's
 * processMessage acts on them. A state that wants the next state to do something sets pendingMsgId
 * and calls transitionTo. BaseState.exit then posts that id, and while it is set, other messages
 * are deferred. The device config, the connected flag and the transport are shared by all states.
 * Results reach the caller only through ConnectionListener, so init() is useful only after
 * onConnected.
 */
package app.lorvevel.statemachine;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.os.Message;
import android.os.SystemClock;

import app.ble.link.ConnectionConfig;
import app.ble.link.GattConfig;
import app.ble.core.Transport;
import app.ble.gatt.GattConnection;
import app.ble.gatt.GattEventListener;
import app.bluetooth.spp.RfcommSppConnection;

// Message ids: 0 readiness check failed, 1 connect, 2 disconnect, 3 init, 4 send,
// 5 reconnect, 11 open link, 12 link connected, 21 close link, 22 link disconnected,
// 31 initialize, 32 initialized, 51 check readiness.
public class ConnectionStateMachine extends StateMachineBase {
    /**
     * Used both as the log tag and as the key under which the transport callbacks are registered
     * in the constructor.
     */
    private static String TAG = "LorvevelStateMachine";
    private State disconnectedState = new DisconnectedState();
    private State connectingState = new ConnectingState();
    private State connectedState = new ConnectedState();
    private State initializingState = new InitializingState();
    private State checkReadyState = new CheckReadyState();
    private State disconnectingState = new DisconnectingState();
    /**
     * Retries continue while retryCount <= 2, so a failing connect runs 4 times in all: counts 0,
     * 1 and 2 each re-post, and at 3 the state gives up.
     */
    private int maxRetries = 2;
    private ConnectionConfig device;
    private ConnectionListener listener;
    private Transport transport;
    /**
     * Written by the state handlers, true on message 12 in ConnectedState and false on 22 in
     * DisconnectedState. It is volatile so isConnected sees the latest value.
     */
    private volatile boolean connected = false;
    /**
     * Turns SPP transport events into the machine's message ids; data and readiness notices go
     * straight to the listener without passing through a state.
     */
    public app.bluetooth.spp.ConnectionListener sppCallback = new app.bluetooth.spp.ConnectionListener() {
        @Override
        public void onDisconnected() {
            logger.d(TAG, "onSppDisconnected");
            sendMessage(obtainMessage(22));
        }

        @Override
        public void onStartCheckConnectable() {
            logger.d(TAG, "onSppWaitingReady");
            listener.onWaitingReady();
        }

        @Override
        public void onInitialized() {
            logger.d(TAG, "onSppInitialized");
            sendMessage(obtainMessage(32));
        }

        @Override
        public void onError(int errorType) {
            logger.d(TAG, "onSppError: " + errorType);
            // Posts 0 only while checking readiness, so that state stops the check and falls back
            // to DisconnectedState. The error is passed to the listener in every state.
            if (getCurrentState().getStateName().equals("CheckReadyState")) {
                sendMessage(obtainMessage(0));
            }
            listener.onError(errorType);
        }

        @Override
        public void onConnectable() {
            logger.d(TAG, "onSppReadyToReconnect");
            // In CheckReadyState this 1 stops the readiness check and starts connecting.
            sendMessage(obtainMessage(1));
        }

        @Override
        public void onConnected() {
            logger.d(TAG, "onSppConnected");
            sendMessage(obtainMessage(12));
        }

        @Override
        public void onDataReceived(byte[] data) {
            listener.onDataReceived(data);
        }
    };
    /**
     * Turns GATT transport events into message ids. The GATT setup chain runs connected, then
     * services discovered, then MTU changed, then notification set, and that last step posts 32.
     */
    public GattEventListener gattCallback = new GattEventListener() {
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // Passes the MTU on to the listener. The cast holds because the constructor
            // registers this listener only on a GattConnection.
            logger.d(TAG, "onGattMtuChanged: " + mtu);
            listener.onMtuChanged(mtu);
            ((GattConnection) transport).startGattInit();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            logger.d(TAG, "onGattCharacteristicChanged");
            listener.onDataReceived(characteristic.getValue());
        }

        @Override
        public void onConnectable(String address) {
            logger.d(TAG, "onGattReadyToReconnect");
            // Stores the address reported by the scan on the device config before connecting. It
            // relies on connect() having set device.
            device.setName(address);
            sendMessage(obtainMessage(1));
        }

        @Override
        public void onScanStarted() {
            logger.d(TAG, "onGattWaitingReady");
            listener.onWaitingReady();
        }

        @Override
        public void onRequestTimeout(BluetoothGatt gatt, String type, int result) {
            logger.d(TAG, "onGattTaskTimeout: " + type);
            // Every timeout is reported with the same fixed code, whatever type and result are.
            listener.onError(3020);
        }

        @Override
        public void onNotificationSet(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean isEnable, int result) {
            logger.d(TAG, "onGattNotificationStateChanged");
            // Completing notification setup counts as initialization done, whatever isEnable and
            // result are.
            sendMessageWhat(32);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            logger.d(TAG, "onGattServicesDiscovered");
            GattConnection gattConn = (GattConnection) transport;
            GattConfig gattDevice = (GattConfig) device;
            // Above LOLLIPOP an MTU request comes first, and its callback starts initialization.
            // Older versions skip the MTU step. Both casts rely on this callback being registered
            // only on a GattConnection and on device being a GattConfig.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                // A non-positive retry count in the config leaves the connection's own setting
                // unchanged.
                if (gattDevice.getRetryCount() > 0) {
                    gattConn.setRetryCount(gattDevice.getRetryCount());
                }
                gattConn.requestMtu(gattDevice.getMtu());
            } else {
                gattConn.startGattInit();
            }
        }

        @Override
        public void onError(BluetoothGatt gatt, String type, int result) {
            logger.d(TAG, "onGattFailed: " + result);
            if (getCurrentState().getStateName().equals("CheckReadyState")) {
                sendMessage(obtainMessage(0));
            }
            listener.onError(result);
        }

        @Override
        public void onDisconnected(BluetoothGatt gatt) {
            logger.d(TAG, "onGattDisconnected");
            sendMessage(obtainMessage(22));
        }

        @Override
        public void onConnected(BluetoothGatt gatt) {
            logger.d(TAG, "onGattConnected");
            sendMessage(obtainMessage(12));
        }
    };

    /**
     * All states are added without parents, so none inherits handling from another. A transport
     * that is neither SPP nor GATT gets no callback, and no link events then reach the machine.
     */
    public ConnectionStateMachine(String name, final Transport physical, ConnectionListener listener) {
        super(name);
        transport = physical;
        this.listener = listener;
        addState(disconnectedState, null);
        addState(connectingState, null);
        addState(connectedState, null);
        addState(initializingState, null);
        addState(disconnectingState, null);
        addState(checkReadyState, null);
        setInitialState(disconnectedState);
        if (RfcommSppConnection.class.isInstance(physical)) {
            ((RfcommSppConnection) physical).addListener(TAG, sppCallback);
        } else if (GattConnection.class.isInstance(physical)) {
            ((GattConnection) physical).addListener(TAG, gattCallback);
        }
        // Started only after every state and callback is in place, so the first message already
        // finds DisconnectedState.
        start();
    }

    /**
     * Stores the config before posting 1, because ConnectingState reads device when it handles 11.
     * Always returns true, and the real outcome arrives through the listener.
     */
    public boolean connect(ConnectionConfig device) {
        logger.d(TAG, "connect()");
        this.device = device;
        sendMessageWhat(1);
        return true;
    }

    /**
     * Releases the transport directly, without going through the states and without stopping the
     * machine.
     */
    public void destroy() {
        logger.d(TAG, "destroy()");
        if (transport != null) {
            transport.destroy();
        }
        logger.d(TAG, "destroy() done");
    }

    /**
     * Posted as 2. Connecting, connected and initializing states move to DisconnectingState with
     * 21 pending, and CheckReadyState stops the check and returns to DisconnectedState.
     */
    public boolean disconnect() {
        logger.d(TAG, "disconnect()");
        sendMessage(obtainMessage(2));
        return true;
    }

    public ConnectionConfig getDevice() {
        return this.device;
    }

    /**
     * Only ConnectedState acts on 3; every other state drops it in its default branch.
     */
    public boolean init() {
        logger.d(TAG, "init()");
        sendMessageWhat(3);
        return true;
    }

    public boolean isConnected() {
        return this.connected;
    }

    /**
     * Only DisconnectedState acts on 5, moving to CheckReadyState with 51 pending so the readiness
     * check starts.
     */
    public boolean reconnect() {
        logger.d(TAG, "reconnect()");
        sendMessageWhat(5);
        return true;
    }

    /**
     * The byte array rides in msg.obj. Only ConnectedState writes it out, so data sent in any
     * other state is dropped.
     */
    public boolean send(byte[] data) {
        logger.d(TAG, "send()");
        Message msg = new Message();
        msg.what = 4;
        msg.obj = data;
        sendMessage(msg);
        logger.d(TAG, "send() done");
        return true;
    }

    /**
     * Wakes any thread waiting on this machine's monitor once it halts.
     */
    @Override
    protected void onHalting() {
        logger.d(TAG, "halting");
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Idle state: 1 starts connecting, 5 starts a readiness check, and 22 finishes a disconnect by
     * notifying the listener.
     */
    class DisconnectedState extends BaseState {
        public DisconnectedState() {
            super();
            stateName = "DisconnectedState";
        }

        @Override
        public boolean processMessage(Message msg) {
            logger.d(TAG, "DisconnectedState message: " + msg.what);
            // A positive pendingMsgId means a transition is under way, so the message is kept for
            // later instead of being handled here.
            if (pendingMsgId > 0) {
                deferMessage(msg);
                logger.d(TAG, "DisconnectedState _exitMsgID:" + pendingMsgId);
            } else {
                switch (msg.what) {
                    case 1:
                        pendingMsgId = 11;
                        transitionTo(connectingState);
                        break;

                    case 22:
                        connected = false;
                        // Any readiness check still running is stopped, so the link stays down
                        // until connect() or reconnect() is called.
                        transport.stopCheckConnectable();
                        listener.onDisconnected();
                        break;

                    case 5:
                        pendingMsgId = 51;
                        transitionTo(checkReadyState);
                        break;

                    default:
                        break;
                }
                logger.d(TAG, "DisconnectedState msg HANDLED");
            }
            return true;
        }
    }

    /**
     * Common base for all six states. pendingMsgId of -1 means nothing to hand on, and retryCount
     * counts retries within one visit to the state.
     */
    class BaseState extends State {
        protected volatile int pendingMsgId;
        protected volatile int retryCount;
        protected volatile String stateName;

        public BaseState() {
            stateName = "BaseState";
            retryCount = 0;
            pendingMsgId = -1;
        }

        @Override
        public void enter() {
            logger.d(TAG, "enter " + stateName);
            // Both values are reset on every entry, so an id left from an earlier visit neither
            // defers messages nor fires again, and retry counting starts at 0.
            pendingMsgId = -1;
            retryCount = 0;
        }

        @Override
        public void exit() {
            logger.d(TAG, "exit " + stateName);
            // Post the pending message so the next state handles it
            if (pendingMsgId >= 0) {
                logger.d(TAG, "sendMessage " + pendingMsgId);
                sendMessage(obtainMessage(pendingMsgId));
            }
        }
    }

    /**
     * Entered from ConnectedState with 31 pending. It stays here until the transport reports 32,
     * the link drops, or disconnect() is called.
     */
    class InitializingState extends BaseState {
        public InitializingState() {
            super();
            stateName = "InitializingState";
        }

        @Override
        public boolean processMessage(Message msg) {
            logger.d(TAG, "InitializingState message: " + msg.what);
            if (pendingMsgId > 0) {
                deferMessage(msg);
                logger.d(TAG, "InitializingState _exitMsgID:" + pendingMsgId);
            } else {
                switch (msg.what) {
                    case 31:
                        // init()'s result is treated as an error code here. Zero keeps the
                        // machine waiting for 32; anything else reports the error and returns to
                        // ConnectedState.
                        int errorCode = transport.init();
                        if (errorCode != 0) {
                            listener.onError(errorCode);
                            transitionTo(connectedState);
                        }
                        break;

                    case 32:
                        // Re-posted so ConnectedState turns initialization completion into
                        // onInitialized().
                        pendingMsgId = 32;
                        transitionTo(connectedState);
                        break;

                    // Re-posting 22 lets DisconnectedState clear connected and call
                    // onDisconnected.
                    case 22:
                        pendingMsgId = 22;
                        transitionTo(disconnectedState);
                        break;

                    case 2:
                        pendingMsgId = 21;
                        transitionTo(disconnectingState);
                        break;

                    default:
                        break;
                }
                logger.d(TAG, "InitializingState msg HANDLED");
            }
            return true;
        }
    }

    /**
     * Entered with 51 pending, which starts the transport's readiness check. The transport's
     * onConnectable posts 1, and an error posts 0.
     */
    class CheckReadyState extends BaseState {
        public CheckReadyState() {
            super();
            stateName = "CheckReadyState";
        }

        @Override
        public boolean processMessage(Message msg) {
            logger.d(TAG, "CheckReadyState message: " + msg.what);
            if (pendingMsgId > 0) {
                deferMessage(msg);
                logger.d(TAG, "CheckReadyState _exitMsgID: " + pendingMsgId);
            } else {
                switch (msg.what) {
                    // The check is stopped before moving, so it does not keep running while
                    // connecting.
                    case 1:
                        transport.stopCheckConnectable();
                        pendingMsgId = 11;
                        transitionTo(connectingState);
                        break;

                    case 51:
                        transport.startCheckConnectable();
                        break;

                    case 2:
                        transport.stopCheckConnectable();
                        // 22 is re-posted so DisconnectedState reports onDisconnected to the
                        // listener.
                        pendingMsgId = 22;
                        transitionTo(disconnectedState);
                        break;

                    case 0:
                        // Unlike case 2, nothing is re-posted here, so a failed check does not
                        // report onDisconnected.
                        transport.stopCheckConnectable();
                        transitionTo(disconnectedState);
                        break;

                    default:
                        break;
                }
                logger.d(TAG, "CheckReadyState msg HANDLED");
            }
            return true;
        }
    }

    /**
     * Link is up. It handles the connect notice, writes, the init request and link loss, and it
     * turns 32 from InitializingState into onInitialized.
     */
    class ConnectedState extends BaseState {
        public ConnectedState() {
            super();
            stateName = "ConnectedState";
        }

        @Override
        public boolean processMessage(Message msg) {
            logger.d(TAG, "ConnectedState message: " + msg.what);
            if (pendingMsgId > 0) {
                deferMessage(msg);
                logger.d(TAG, "ConnectedState _exitMsgID:" + pendingMsgId);
            } else {
                switch (msg.what) {
                    case 12:
                        // Set before the listener call, so isConnected already returns true inside
                        // onConnected.
                        connected = true;
                        listener.onConnected();
                        break;

                    case 3:
                        pendingMsgId = 31;
                        // The init request itself is also deferred, in addition to the 31 that
                        // exit posts for InitializingState.
                        deferMessage(msg);
                        transitionTo(initializingState);
                        break;

                    case 2:
                        pendingMsgId = 21;
                        transitionTo(disconnectingState);
                        break;

                    case 22:
                        pendingMsgId = 22;
                        transitionTo(disconnectedState);
                        break;

                    case 32:
                        listener.onInitialized();
                        break;

                    case 4:
                        transport.write((byte[]) msg.obj);
                        break;

                    default:
                        break;
                }
                logger.d(TAG, "ConnectedState msg HANDLED");
            }
            return true;
        }
    }

    /**
     * Entered with 11 pending, which opens the link with the stored device config, and it waits
     * for 12 from the transport.
     */
    class ConnectingState extends BaseState {
        public ConnectingState() {
            super();
            stateName = "ConnectingState";
        }

        @Override
        public boolean processMessage(Message msg) {
            logger.d(TAG, "ConnectingState message: " + msg.what);
            if (pendingMsgId > 0) {
                deferMessage(msg);
                logger.d(TAG, "ConnectingState _exitMsgID:" + pendingMsgId);
            } else {
                switch (msg.what) {
                    case 11:
                        logger.d(TAG, "mPhysical.open() type = " + device.getType().toString());
                        int ret = transport.connect(device);
                        logger.d(TAG, "ret = " + ret);
                        // A return of 0 means the open was accepted. The state then waits for 12
                        // and does not retry.
                        if (ret != 0) {
                            if (retryCount <= maxRetries) {
                                logger.d(TAG, "retry connect");
                                retryCount++;
                                // This sleep blocks message handling for 500 ms before each retry
                                // is posted.
                                SystemClock.sleep(500);
                                sendMessage(obtainMessage(11));
                            } else {
                                logger.d(TAG, "out of retry limit");
                                pendingMsgId = 22;
                                // Re-posting 22 makes DisconnectedState report onDisconnected
                                // after the last failed attempt.
                                transitionTo(disconnectedState);
                            }
                        }
                        break;

                    case 2:
                        pendingMsgId = 21;
                        transitionTo(disconnectingState);
                        break;

                    case 12:
                        // Re-posting 12 lets ConnectedState set connected and call onConnected.
                        pendingMsgId = 12;
                        transitionTo(connectedState);
                        break;

                    default:
                        break;
                }
                logger.d(TAG, "ConnectingState msg HANDLED");
            }
            return true;
        }
    }

    /**
     * Entered with 21 pending, which calls the transport's close. It leaves on 22 from the
     * transport or once retries run out.
     */
    class DisconnectingState extends BaseState {
        public DisconnectingState() {
            super();
            stateName = "DisconnectingState";
        }

        @Override
        public boolean processMessage(Message msg) {
            logger.d(TAG, "DisconnectingState message: " + msg.what);
            if (pendingMsgId > 0) {
                deferMessage(msg);
                logger.d(TAG, "DisconnectingState _exitMsgID:" + pendingMsgId);
            } else {
                switch (msg.what) {
                    case 22:
                        pendingMsgId = 22;
                        transitionTo(disconnectedState);
                        break;

                    case 21:
                        if (retryCount <= maxRetries) {
                            // Once close() returns 0, no more 21s are posted and the state
                            // waits for 22. After three re-posts it moves to DisconnectedState.
                            if (transport.close() != 0) {
                                logger.d(TAG, "retry disconnect");
                                retryCount++;
                                SystemClock.sleep(500);
                                sendMessage(obtainMessage(21));
                            }
                        } else {
                            pendingMsgId = 22;
                            transitionTo(disconnectedState);
                        }
                        break;

                    default:
                        break;
                }
                logger.d(TAG, "DisconnectingState msg HANDLED");
            }
            return true;
        }
    }

}
