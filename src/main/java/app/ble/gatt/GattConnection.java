package app.ble.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.lorvevel.liblogger.LorvevelLogger;

import app.ble.core.Transport;
import app.ble.link.ConnectionConfig;
import app.ble.link.GattConfig;
import app.bytes.HexUtils;
import bt.types.GattUuids;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Single-device GATT transport that runs operations one at a time. Requests wait in requestQueue
 * and currentRequest is the one in flight. The next request starts only when a completion callback
 * posts processNextRequest, when a request fails to start, or when enqueueRequest finds nothing
 * running. connect() and init() call the stack directly instead of queueing.
 */
public class GattConnection extends Transport {
    Context context;
    /**
     * Written from the binder callback thread and read by callers on other threads, hence
     * volatile.
     */
    volatile boolean connected = false;
    volatile boolean scanning = false;
    /**
     * 240000 ms, so a scan stops itself after 4 minutes.
     */
    private int scanTimeoutMs = 240000;
    /**
     * Delay between matching a scanned device and dispatching its address: 2000 ms.
     */
    private int notifyDelayMs = 2000;
    BluetoothGatt gatt;
    BluetoothGattCharacteristic txCharacteristic = null;
    BluetoothGattCharacteristic rxCharacteristic = null;
    BluetoothAdapter adapter;
    GattConfig config;
    /**
     * Guards currentRequest, requestQueue, gatt teardown, the request timers and the scan state.
     * Callback methods synchronize on the callback object and the public request methods on this;
     * only lock is shared with the queue code.
     */
    private Object lock = new Object();
    private int retryCount = 1;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    // A list of listeners that will be called when event happens
    private GattCallbackDispatcher eventDispatcher = new GattCallbackDispatcher();
    // This queue represents the queued request that we have not started yet
    private ConcurrentLinkedQueue<GattRequest> requestQueue = new ConcurrentLinkedQueue<>();
    // Current request that's executing now
    private GattRequest currentRequest = null;
    private Timer requestTimer = null;
    private TimerTask requestTimeoutTask = null;
    private Timer scanTimer = null;
    private TimerTask scanTimeoutTask = null;
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Starts at 0, the value of BluetoothProfile.STATE_DISCONNECTED. It survives across
        // connections because every connectGatt call reuses this callback object, so a disconnect
        // that arrives before any connect is dropped as a duplicate.
        private int lastState = BluetoothProfile.STATE_DISCONNECTED;

        @Override
        public synchronized void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            String deviceName = gatt.getDevice().getName();
            String deviceAddress = gatt.getDevice().getAddress();

            logger.d("LorvevelGATT", deviceName + "(" + deviceAddress + ")" + ": onConnectionStateChange, status = " + status + ", newState = " + newState);

            // Only newState is compared, so a repeated state with a different status is also
            // dropped.
            if (lastState == newState) {
                // Ignore duplication events.
                return;
            }
            lastState = newState;

            // connected is cleared before closeGatt, so listener calls made during the state
            // dispatch fail the isConnected checks. closeGatt drops every queued request and
            // nulls the gatt field, so listeners receive the callback's own gatt argument.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                logger.d("LorvevelGATT", "new State is STATE_DISCONNECTED");
                connected = false;
                closeGatt();
                eventDispatcher.dispatchDisconnected(gatt);
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                logger.d("LorvevelGATT", "new State is STATE_CONNECTED");
                connected = true;
                // The connection is announced through dispatchConnected. Service
                // discovery itself is not started here and must be requested separately, for
                // example through init().
                eventDispatcher.dispatchConnected(gatt);
            } else if(status == BluetoothGatt.GATT_SUCCESS){
                //do nothing
            } else {
                // Reached only for intermediate states with a non-success status. A retry re-runs
                // currentRequest; otherwise its type and status are reported and the connection is
                // torn down.
                logger.d("LorvevelGATT", "status is not GATT_SUCCESS");
                connected = false;
                if (retryRequest()) {
                    logger.d("LorvevelGATT", "retry");
                } else {
                    logger.d("LorvevelGATT", "failed to retry");
                    if (currentRequest != null) {
                        eventDispatcher.dispatchError(gatt, currentRequest.getType().toString(), status);
                    }
                    closeGatt();
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        eventDispatcher.dispatchDisconnected(gatt);
                    }
                }
            }

        }

        @Override
        public synchronized void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            String deviceName = gatt.getDevice().getName();
            String deviceAddress = gatt.getDevice().getAddress();

            logger.d("LorvevelGATT", deviceName + "(" + deviceAddress + ")" + ": onServicesDiscovered, status = " + status);

            // Failure handling shared by the completion callbacks: retry currentRequest while
            // tries remain. Otherwise report its type and status through dispatchError and
            // close, which also empties the queue. A retry does not advance the queue.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (!retryRequest()) {
                    if (currentRequest != null) {
                        eventDispatcher.dispatchError(gatt, currentRequest.getType().toString(), status);
                    }
                    closeGatt();
                }
                return;
            }

            // Notify our listeners and continue on the next request
            eventDispatcher.dispatchServicesDiscovered(gatt, status);
            // The next request starts from the main looper rather than inside this binder
            // callback. The next GATT operation therefore begins after this callback has returned
            // and outside its monitor.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    processNextRequest();
                }
            });
        }

        @Override
        public synchronized void onMtuChanged(final BluetoothGatt gatt, final int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            String deviceName = gatt.getDevice().getName();
            String deviceAddress = gatt.getDevice().getAddress();

            logger.d("LorvevelGATT", deviceName + "(" + deviceAddress + ")" + ": onMtuChanged, status = " + status + ", mtu = " + mtu);

            // Same failure handling as onServicesDiscovered.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (!retryRequest()) {
                    if (currentRequest != null) {
                        eventDispatcher.dispatchError(gatt, currentRequest.getType().toString(), status);
                    }
                    closeGatt();
                }
                return;
            }

            eventDispatcher.dispatchMtuChanged(gatt, mtu, status);
            // Now continue on the next request
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    processNextRequest();
                }
            });
        }

        @Override
        public synchronized void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            String deviceName = gatt.getDevice().getName();
            String deviceAddress = gatt.getDevice().getAddress();

            logger.d("LorvevelGATT", deviceName + "(" + deviceAddress + ")" + ": onCharacteristicRead, characteristic UUID = " + characteristic.getUuid().toString() + ", status = " + status);

            // Same failure handling as onServicesDiscovered.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (!retryRequest()) {
                    if (currentRequest != null) {
                        eventDispatcher.dispatchError(gatt, currentRequest.getType().toString(), status);
                    }
                    closeGatt();
                }
                return;
            }

            // Now continue on the next request
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    processNextRequest();
                }
            });
        }

        @Override
        public synchronized void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            String deviceName = gatt.getDevice().getName();
            String deviceAddress = gatt.getDevice().getAddress();

            logger.d("LorvevelGATT", deviceName + "(" + deviceAddress + ")" + ": onCharacteristicWrite, characteristic UUID = " + characteristic.getUuid().toString() + ", status = " + status);

            // Same failure handling as onServicesDiscovered.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (!retryRequest()) {
                    if (currentRequest != null) {
                        eventDispatcher.dispatchError(gatt, currentRequest.getType().toString(), status);
                    }
                    closeGatt();
                }
                return;
            }

            // Now continue on the next request
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    processNextRequest();
                }
            });
        }

        @Override
        public synchronized void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            String deviceName = gatt.getDevice().getName();
            String deviceAddress = gatt.getDevice().getAddress();

            logger.d("LorvevelGATT", deviceName + "(" + deviceAddress + ")" + ": onCharacteristicChanged, characteristic UUID = " + characteristic.getUuid().toString());
            eventDispatcher.dispatchCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public synchronized void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            String deviceName = gatt.getDevice().getName();
            String deviceAddress = gatt.getDevice().getAddress();
            logger.d("LorvevelGATT", deviceName + "(" + deviceAddress + ")" + ": onDescriptorWrite, descriptor UUID = " + descriptor.getUuid().toString() + ", status = " + status);
            // GATT_INVALID_ATTRIBUTE_LENGTH is handled as success, so the notification state is
            // still reported and the queue advances.
            if (status == BluetoothGatt.GATT_SUCCESS || status == BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH) {
                // Reads the enabled flag from currentRequest's notification payload. A successful
                // descriptor write must therefore arrive while currentRequest is non-null and
                // carries one, or this throws inside the binder callback.
                eventDispatcher.dispatchNotificationState(gatt, currentRequest.getNotificationPayload().getCharacteristic(), currentRequest.getNotificationPayload().getEnabled(), status);
                // Processing the next request
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        processNextRequest();
                    }
                });
            } else {
                if (retryRequest()) {
                } else {
                    if (currentRequest != null) {
                        eventDispatcher.dispatchError(gatt, currentRequest.getType().toString(), status);
                    }
                    closeGatt();
                }
            }
        }
    };
    
    /**
     * config is assigned only in connect(); until then a scan matches no device.
     */
    public GattConnection(Context context) {
        this.context = context;
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Enqueue a new request. It starts immediately if no request is running.
     *
     * @param request A GattRequest to be run on the queue
     **/
    private void enqueueRequest(GattRequest request) {
        // The offer and the idle check share the lock with processNextRequest, so a request cannot
        // be left waiting after the queue has just emptied. When idle, the request starts on the
        // caller's thread.
        synchronized (lock) {
            request.setMaxTries(retryCount);
            requestQueue.offer(request);

            // Kick off the request chain if none is running
            if (currentRequest == null) {
                processNextRequest();
            }
        }
    }

    /**
     * Close GATT connection, and clear all queued requests
     */
    private void closeGatt() {
        logger.d("LorvevelGATT", "closeGatt()");

        synchronized (lock) {
            if (requestTimer != null) {
                requestTimer.cancel();
                requestTimer = null;
            }

            if (requestTimeoutTask != null) {
                requestTimeoutTask.cancel();
                requestTimeoutTask = null;
            }

            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
                gatt = null;
            }

            currentRequest = null;

            requestQueue.clear();
        }
    }

    /**
     * Connect to the specified BLE device. The result arrives in the Gatt callback.
     *
     * @param bin GATT Payload, including Bluetooth Device
     * @return 0 on success, 3001 if connectGatt returned null
     */
    private int connectGatt(ConnectPayload bin) {
        // Stops any running scan first. autoConnect is false, so this is a direct attempt. 0 only
        // means the attempt started; the outcome arrives in onConnectionStateChange.
        logger.d("LorvevelGATT", "Trying to connect gatt: " + bin.getDevice().getAddress());

        stopCheckConnectable();

        // 调用BluetoothDevice.connectGatt()方法完成Gatt连接建立
        int currentApiVersion = Build.VERSION.SDK_INT;
        // The connectGatt overload that takes a transport exists from API 23 (M). TRANSPORT_LE
        // keeps dual-mode devices off the classic transport.
        if (currentApiVersion < Build.VERSION_CODES.M) {
            gatt = bin.getDevice().connectGatt(context, false, gattCallback);
        } else {
            gatt = bin.getDevice().connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        }
        if (gatt == null) {
            logger.e("LorvevelGATT", "connectGatt return null");
            return 3001;
        }

        return 0;
    }

    /**
     * Disconnect an existing connection
     *
     * @param gatt BLE gatt that is currently connected
     */
    private int disconnectGatt(BluetoothGatt gatt) {
        // Only asks the stack to disconnect. Closing and queue cleanup follow in
        // onConnectionStateChange once STATE_DISCONNECTED arrives.
        logger.d("LorvevelGATT", "Trying to disconnect gatt: " + gatt.getDevice().getAddress());

        if (gatt != null) {
            gatt.disconnect();
        }
        return 0;
    }

    /**
     * Discover the services supported by the device. This is a required step in order to use services, characteristics, and descriptors.
     * The result arrives in BluetoothGattCallback.onServicesDiscovered().
     *
     * @return 0 on success
     */
    private int discoverServices() {
        // Returns 3002 when gatt is null or not connected, and 3011 when the stack refuses to
        // start discovery. The result arrives in onServicesDiscovered.
        logger.d("LorvevelGATT", "doDiscoverServices()");

        if (gatt == null) {
            logger.e("LorvevelGATT", "gatt is null");
            return 3002;
        }

        if (!isConnected()) {
            logger.e("LorvevelGATT", "gatt is not connected");
            return 3002;
        }

        logger.d("LorvevelGATT", "discoverServices: " + gatt.getDevice().getAddress());
        boolean result = gatt.discoverServices();
        return (result) ? 0 : 3011;
    }

    /**
     * Read the characteristic's value
     *
     * @param cl Gatt characteristic payload
     */
    private boolean readCharacteristic(CharacteristicPayload cl) {
        logger.d("LorvevelGATT", "doReadCharacteristic()");

        BluetoothGattCharacteristic characteristic;
        if (!isConnected()) {
            logger.e("LorvevelGATT", "GATT is not connected");
            return false;
        }

        characteristic = cl.getCharacteristic();

        boolean result = gatt.readCharacteristic(characteristic);
        return result;
    }

    /**
     * Request a connection priority
     *
     * @param cpp Gatt connection priority payload
     */
    private boolean executeSetConnectionPriority(ConnectionPriorityPayload cpp) {
        logger.d("LorvevelGATT", "doSetConnectionPriority()");
        if (!isConnected()) {
            logger.e("LorvevelGATT", "GATT is not connected");
            return false;
        } else {
            // requestConnectionPriority exists from API 21 (LOLLIPOP). true only means the call
            // was made; its return value is not checked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                gatt.requestConnectionPriority(cpp.getPriority());
                return true;
            } else {
                logger.e("LorvevelGATT", "requestMtu is only supported after the Android version-LOLLIPOP");
                return false;
            }
        }
    }

    /**
     * Request MTU
     *
     * @param mp Gatt mtu payload
     */
    private boolean executeSetMtu(MtuPayload mp) {
        logger.d("LorvevelGATT", "doSetMTU()");
        if (!isConnected()) {
            logger.e("LorvevelGATT", "GATT is not connected");
            return false;
        } else {
            // requestMtu exists from API 21, and its return value is ignored. The negotiated MTU
            // arrives in onMtuChanged, which advances the queue.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                gatt.requestMtu(mp.getMtu());
                return true;
            } else {
                logger.e("LorvevelGATT", "requestMtu is only supported after the Android version-LOLLIPOP");
                return false;
            }
        }
    }

    /**
     * Enable/disable notifications based on the enabled parameter
     *
     * @param np Gatt notification payload
     */
    private boolean executeSetNotification(NotificationPayload np) {
        logger.d("LorvevelGATT", "doSetNotification()");

        if (!isConnected()) {
            logger.e("LorvevelGATT", "GATT is not connected");
            return false;
        }

        // This only routes notifications locally; the peripheral starts sending them only after
        // the descriptor write below. If the descriptor is missing, the local registration stays
        // changed although false is returned.
        boolean result = gatt.setCharacteristicNotification(np.getCharacteristic(), np.getEnabled());
        if (!result) {
            logger.e("LorvevelGATT", "setCharacteristicNotification return false");
            return false;
        }

        // Enable remote notifications
        BluetoothGattDescriptor descriptor = np.getCharacteristic().getDescriptor(GattUuids.CLIENT_CONFIG_UUID);
        if (descriptor == null) {
            logger.e("LorvevelGATT", "getDescriptor return null");
            return false;
        }

        // Tell peripheral that we want to enable notification
        descriptor.setValue(np.getEnabled() ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();

        // Use the default write type while writing the descriptor
        int writeType = characteristic.getWriteType();
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        result = gatt.writeDescriptor(descriptor);
        if (!result) {
            logger.e("LorvevelGATT", "writeDescriptor return false");
            return false;
        }

        // Restore the original write type
        characteristic.setWriteType(writeType);

        return true;
    }

    /**
     * Write a value to a characteristic
     *
     * @param wp Gatt write payload
     */
    private boolean executeWriteCharacteristic(WritePayload wp) {
        logger.d("LorvevelGATT", "doWriteCharacteristic()");

        if (!isConnected()) {
            logger.e("LorvevelGATT", "GATT is not connected");
            return false;
        }

        BluetoothGattCharacteristic characteristic = wp.getCharacteristic();
        // The bytes are stored on the characteristic object, and writeCharacteristic sends
        // whatever that object holds at that moment.
        boolean result = characteristic.setValue(wp.getData());
        if (!result) {
            logger.e("LorvevelGATT", "characteristic.setValue return false");
            return false;
        }

        result = gatt.writeCharacteristic(characteristic);
        return result;
    }

    /**
     * Write a value to a descriptor, then write its characteristic
     *
     * @param dp descriptor payload
     */
    private boolean executeWriteDescriptor(DescriptorParam dp) {
        logger.d("LorvevelGATT", "doWriteDescriptor()");

        if (!isConnected()) {
            logger.e("LorvevelGATT", "GATT is not connected");
            return false;
        }

        BluetoothGattDescriptor descriptor = dp.getCharacteristic().getDescriptor(dp.getDescriptorUuid());
        if (descriptor == null) {
            logger.e("LorvevelGATT", "getDescriptor return null");
            return false;
        }
        boolean result = descriptor.setValue(dp.getValue());
        BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();

        // Use the default write type while writing the descriptor
        int writeType = characteristic.getWriteType();
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        result = gatt.writeDescriptor(descriptor);
        if (!result) {
            logger.e("LorvevelGATT", "writeDescriptor return false");
            return false;
        }
        // Restore the original write type
        characteristic.setWriteType(writeType);

        result = gatt.writeCharacteristic(dp.getCharacteristic());
        return result;
    }

    /**
     * Execute a request from the request queue. Each request is started with a time out timer.
     *
     * @param request A GATT request
     * @return true if the request is executed successfully, false otherwise
     */
    private boolean executeRequest(GattRequest request) {
        // Callers hold lock. The timer is armed before the operation starts, so it covers both
        // starting it and waiting for its callback. Each request gets a fresh Timer because a
        // cancelled Timer cannot be scheduled again.
        boolean result = false;
        try {
            // Start a timer that reports the request as timed out
            if (requestTimer != null) {
                requestTimer.cancel();
                requestTimer = null;
            }
            if (requestTimeoutTask != null) {
                requestTimeoutTask.cancel();
                requestTimeoutTask = null;
            }
            requestTimer = new Timer();
            requestTimeoutTask = new RequestTimeoutTask();
            // getTimeout() is a delay in milliseconds, as Timer.schedule expects.
            requestTimer.schedule(requestTimeoutTask, request.getTimeout());

            // CONNECT, DISCONNECT and DISCOVER_SERVICES return early, mapping status 0 to true.
            // The other types fall through to the shared return.
            if (request.getType() == GattRequest.RequestType.CONNECT) {
                int status = connectGatt(request.getConnectPayload());
                return status == 0;
            } else if (request.getType() == GattRequest.RequestType.DISCONNECT) {
                int status = disconnectGatt(request.getGatt());
                return status == 0;
            } else if (request.getType() == GattRequest.RequestType.DISCOVER_SERVICES) {
                int status = discoverServices();
                return status == 0;
            } else if (request.getType() == GattRequest.RequestType.SET_MTU) {
                result = executeSetMtu(request.getMtuPayload());
            } else if (request.getType() == GattRequest.RequestType.SET_CONNECTION_PRIORITY) {
                result = executeSetConnectionPriority(request.getConnectionPriorityPayload());
            } else if (request.getType() == GattRequest.RequestType.SET_NOTIFICATION) {
                result = executeSetNotification(request.getNotificationPayload());
            } else if (request.getType() == GattRequest.RequestType.WRITE_CHARACTERISTIC) {
                result = executeWriteCharacteristic(request.getWritePayload());
            } else if (request.getType() == GattRequest.RequestType.READ_CHARACTERISTIC) {
                result = readCharacteristic(request.getCharacteristicPayload());
            } else if (request.getType() == GattRequest.RequestType.WRITE_DESCRIPTOR) {
                result = executeWriteDescriptor(request.getDescriptorPayload());
            }
        } catch (Exception e) {
            // Any exception while starting a request reports the connection state and closes
            // everything, dropping the whole queue. result stays false.
            logger.e("LorvevelGATT", e.getMessage());
            // Let the caller know it's disconnected
            eventDispatcher.dispatchDisconnected(gatt);

            // Close the gatt
            closeGatt();
        }
        return result;
    }


    /**
     * Process the next request in the queue
     */
    private void processNextRequest() {
        // The finished request's timer is cancelled before polling, so it cannot report a timeout
        // against the next request.
        synchronized (lock) {
            if (requestTimer != null) {
                requestTimer.cancel();
                requestTimer = null;
            }

            if (requestTimeoutTask != null) {
                requestTimeoutTask.cancel();
                requestTimeoutTask = null;
            }

            // Get top element of the queue
            currentRequest = requestQueue.poll();

            // If the queue is empty, we are done.
            if (currentRequest == null) {
                // Leaving currentRequest null is what lets enqueueRequest start the next request
                // directly.
                return;
            }

            // A request that did not start gets no callback: it is reported as its timeout would
            // report it, and the next request starts at once.
            if (!executeRequest(currentRequest) && currentRequest != null) {
                eventDispatcher.dispatchRequestTimeout(currentRequest.getGatt(), currentRequest.getType().toString(), currentRequest.getTimeout());
                processNextRequest();
            }
        }
    }

    /**
     * Retry the current request unless it has reached its maximum number of tries; otherwise cancel the request timer.
     */
    private boolean retryRequest() {
        synchronized (lock) {
            // Retries while getTryCount() is below getMaxTries() and returns whether the
            // restart succeeded. Callers treat false as final and close the connection.
            if (currentRequest != null && currentRequest.getTryCount() < currentRequest.getMaxTries()) {
                currentRequest.countTry();
                return executeRequest(currentRequest);
            }

            // Out of tries: the timeout is cancelled, but currentRequest stays set until the
            // caller's closeGatt clears it.
            if (requestTimer != null) {
                requestTimer.cancel();
                requestTimer = null;
            }
            if (requestTimeoutTask != null) {
                requestTimeoutTask.cancel();
                requestTimeoutTask = null;
            }
            return false;
        }
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Register an event listener.
     *
     * @param eventName The event name
     * @param listener  A listener that will be called when given event happens
     */
    public void addListener(String eventName, GattEventListener listener) {
        eventDispatcher.addListener(eventName, listener);
    }

    /**
     * Close the connection by enqueueing a disconnect request
     *
     * @return 0 on success, 3002 if not connected
     **/
    @Override
    public int close() {
        // Enqueues a disconnect behind any pending requests and returns 3002 when not connected.
        // The connection is closed later, in onConnectionStateChange.
        logger.d("LorvevelGATT", "close()");

        if (!isConnected()) {
            logger.d("LorvevelGATT", (config == null ? null : config.getName()) + " is not connected!");
            return 3002;
        }

        // Enqueue the close request
        enqueueRequest(GattRequest.disconnectRequest(gatt));
        return 0;
    }

    /**
     * Unregister all listeners, stop scanning and close the gatt connection
     **/
    @Override
    public void destroy() {
        // Listeners are cleared first, so nothing registered hears the disconnect that close()
        // queues. When not connected, close() does nothing and gatt is left as is.
        logger.d("LorvevelGATT", "destroy()");

        eventDispatcher.clearListeners();
        stopCheckConnectable();
        close();
    }

    /**
     * Start service discovery
     *
     * @return 0 on success
     **/
    @Override
    public int init() {
        // Starts discovery directly, bypassing the request queue and its timeout.
        return discoverServices();
    }

    /**
     * Open a gatt connection
     *
     * @param param the connection parameters
     */
    @Override
    public int connect(ConnectionConfig param) {
        logger.d("LorvevelGATT", "open()");

        if (param == null) {
            logger.e("LorvevelGATT", "linkParam is invalid");
            return 3001;
        }
        // A ConnectionConfig that is not a GattConfig fails this cast with ClassCastException.
        this.config = (GattConfig)param;
        //  Initialize adapter
        adapter = BluetoothAdapter.getDefaultAdapter();
        String deviceName = config.getName();
        if (adapter == null || deviceName == null) {
            logger.e("LorvevelGATT", "BluetoothAdapter not initialized or invalid parameter.");
            return 3001;
        }

        // Close existing connection
        if (gatt != null) {
            // A connected gatt returns 3003 without change. An unconnected one is closed, which
            // also empties the request queue.
            if (isConnected()) {
                logger.d("LorvevelGATT", deviceName + " is already connected!");
                return 3003;
            }

            closeGatt();
        }

        // The config name is used as the device's MAC address.
        BluetoothDevice device = adapter.getRemoteDevice(deviceName);// mac address
        if (device == null) {
            logger.e("LorvevelGATT", "Device not found.  Unable to connect.");
            return 3001;
        }

        // Connects directly instead of enqueueing this request; the outcome arrives in
        // onConnectionStateChange.
        GattRequest request = GattRequest.connectRequest(device);
        request.setTimeout(10000);
        return connectGatt(request.getConnectPayload());
    }

    /**
     * Start scanning for Bluetooth LE devices. Stops scanning after scanTimeoutMs milliseconds. Calling this function with scanning in process has no effect.
     */
    @Override
    public void startCheckConnectable() {
        // scanning is set under lock before the delayed start, so a second call during the 100 ms
        // delay returns early. The scan, its timeout and dispatchScanStarted run later on the main
        // looper.
        synchronized (lock) {
            // Does not start another scan if we are still scanning
            if (scanning) {
                return;
            }

            // Start the scan
            scanning = true;

            logger.d("LorvevelGATT", "TIMEOUT_MS_OF_BLE_SCAN = " + scanTimeoutMs);

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    logger.d("LorvevelGATT", "startLeScan");

                    adapter.startLeScan(leScanCallback);

                    scanTimer = new Timer();
                    scanTimeoutTask = new ScanTimeoutTask();
                    scanTimer.schedule(scanTimeoutTask, scanTimeoutMs);

                    // Notify listeners that scanning has started
                    eventDispatcher.dispatchScanStarted();
                }
            }, 100);
        }
    }

    /**
     * Look up the Tx/Rx characteristics and enable notifications on a worker thread.
     */
    public synchronized void startGattInit() {

        // Reads the services of the current gatt, so discovery must have finished, and a null gatt
        // throws here.
        new GattInitThread(gatt.getServices()).start();
    }

    /**
     * Stop scanning if a scan is running
     */
    @Override
    public void stopCheckConnectable() {
        // Cancelling scanTimer keeps ScanTimeoutTask from firing after a manual stop. Nothing
        // happens if no scan is running.
        synchronized (lock) {
            // Stop the scan if one is running
            if (scanning) {
                logger.d("LorvevelGATT", "stopLeScan");

                scanning = false;

                if (scanTimer != null) {
                    scanTimer.cancel();
                    scanTimer = null;
                }

                if (scanTimeoutTask != null) {
                    scanTimeoutTask.cancel();
                    scanTimeoutTask = null;
                }

                adapter.stopLeScan(leScanCallback);
            }
        }
    }

    /**
     * Get current connection state - connected or not - of this connection
     *
     * @return true if connected, false otherwise
     **/
    public boolean isConnected() {
        return connected;
    }

    /**
     * Returns true once the request is queued, not when the priority is applied. gatt is captured
     * at enqueue time.
     */
    public synchronized boolean requestConnectionPriority(int connectionPriority) {
        logger.d("LorvevelGATT", "setConnectionPriority(), priority= " + connectionPriority);

        if (!isConnected()) {
            logger.e("LorvevelGATT", (config == null ? null : config.getName()) + " is not connected!");
            return false;
        }

        enqueueRequest(GattRequest.connectionPriorityRequest(gatt, connectionPriority));
        return true;
    }

    @Override
    public int write(byte[] databytes) {
        // txCharacteristic is set only when GattInitThread finds it. Before that it is null, and
        // writeValue throws when logging its UUID.
        return writeValue(txCharacteristic, databytes);
    }

    public synchronized boolean requestMtu(int mtu) {
        logger.d("LorvevelGATT", "setMtu(), mtu= " + mtu);

        if (!isConnected()) {
            logger.e("LorvevelGATT", (config == null ? null : config.getName()) + " is not connected!");
            return false;
        }

        enqueueRequest(GattRequest.mtuRequest(gatt, mtu));
        return true;
    }

    public synchronized boolean setNotificationEnabled(BluetoothGattCharacteristic characteristic, boolean isEnabled) {
        logger.d("LorvevelGATT", "setNotification(), charUUID= " + characteristic.getUuid().toString() + ", isEnabled=" + isEnabled);

        if (!isConnected()) {
            logger.e("LorvevelGATT", (config == null ? null : config.getName()) + " is not connected!");
            return false;
        }

        // Only PROPERTY_NOTIFY is accepted, matching the ENABLE_NOTIFICATION_VALUE written later,
        // so indicate-only characteristics are refused.
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
            logger.e("LorvevelGATT", "Cannot find PROPERTY_NOTIFY");
            return false;
        }
        enqueueRequest(GattRequest.notificationRequest(gatt, characteristic, isEnabled));
        return true;
    }

    public synchronized int writeValue(BluetoothGattCharacteristic characteristic, byte[] data) {
        logger.d("LorvevelGATT", "writeCharacteristic, charUUID= " + characteristic.getUuid().toString() + ", data= " + HexUtils.toHexString(data));

        if (!isConnected()) {
            logger.e("LorvevelGATT", (config == null ? null : config.getName()) + " is not connected!");
            return 3002;
        }

        // 0 means queued; the write outcome arrives in onCharacteristicWrite.
        enqueueRequest(GattRequest.writeRequest(gatt, characteristic, data));
        return 0;
    }

    // callback
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Runs for every advertisement received while scanning.
            if (device.getName() == null) {
                logger.d("洛达GATT协议", "扫描 LE 设备：未知设备，" + device.getAddress());
            } else {
                logger.d("洛达GATT协议", "扫描 LE 设备：" + device.getName() + "，" + device.getAddress());
            }

            // Match the target device by address or scan record
            if (config != null && (device.getAddress().equals(config.getName()) || Arrays.equals(scanRecord, config.getBootstrapData()))) {
                // A device matches by an address equal to the config name, or by a scan record
                // byte-for-byte equal to the bootstrap data. Scanning stops at the first match,
                // and the address is dispatched notifyDelayMs (2000 ms) later.
                stopCheckConnectable();
                logger.d("洛达GATT协议", "target bdAddr= " + device.getAddress());
                logger.d("洛达GATT协议", "DELAY_MS_TO_NOTIFY_CONNECTABLE = " + notifyDelayMs);
                // -------------------------------------------------
                // notify the target address after a delay
                // -------------------------------------------------
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        eventDispatcher.dispatchConnectable(device.getAddress());
                    }
                }, notifyDelayMs);
            }
        }
    };

    /**
     * Runs on a worker thread: finds the Tx and Rx characteristics of the configured service, then
     * queues enabling notifications on Rx. Both failures are reported through dispatchError
     * with a null type and 3010. Success is reported later by onDescriptorWrite.
     */
    class GattInitThread extends Thread {
        final List<BluetoothGattService> services;


        public GattInitThread(List<BluetoothGattService> services) {
            this.services = services;
        }

        private boolean isTxRxFound(List<BluetoothGattService> services) {
            boolean isTxFound = false;
            boolean isRxFound = false;

            for (BluetoothGattService serv : services) {
                if (!serv.getUuid().equals(config.getServiceUuid())) {
                    continue;
                }
                // If several characteristics or service instances share a UUID, the last one seen
                // wins.
                for (BluetoothGattCharacteristic characteristic : serv.getCharacteristics()) {
                    UUID uuid = characteristic.getUuid();
                    if (uuid.equals(config.getWriteUuid())) {
                        logger.d("LorvevelGATT", "Tx Characteristic found");
                        txCharacteristic = characteristic;
                        isTxFound = true;
                    } else if (uuid.equals(config.getNotifyUuid())) {
                        logger.d("LorvevelGATT", "Rx Characteristic found");
                        rxCharacteristic = characteristic;
                        isRxFound = true;
                    }
                }
            }
            if (!isTxFound || !isRxFound) { // both characteristics are required
                return false;
            }
            return true;
        }

        @Override
        public void run() {
            logger.d("LorvevelGATT", "GattInitThread is running");

            // Check TXRX characteristics
            if (!isTxRxFound(services)) {
                logger.e("LorvevelGATT", "failed in isTxRxCharcFound");
                eventDispatcher.dispatchError(gatt, null, 3010);
                return;
            }

            // Enable notification for the Rx characteristic
            boolean success = setNotificationEnabled(rxCharacteristic, true);
            if (!success) {
                logger.e("LorvevelGATT", "failed in setNotification");
                eventDispatcher.dispatchError(gatt, null, 3010);
                return;
            }
        }
    }

    /**
     * Runs on the Timer's thread and only reports the timeout, passing the request's timeout in ms
     * as the reason. It neither closes the connection nor starts the next request.
     */
    class RequestTimeoutTask extends TimerTask {
        @Override
        public void run() {
            synchronized (lock) {
                if (currentRequest != null) {
                    eventDispatcher.dispatchRequestTimeout(currentRequest.getGatt(), currentRequest.getType().toString(), currentRequest.getTimeout());
                }
            }
        }
    }

    /**
     * Runs scanTimeoutMs after the scan starts. It stops the scan, then reports its end as a
     * "SCAN" result with 3001.
     */
    class ScanTimeoutTask extends TimerTask {
        @Override
        public void run() {
            stopCheckConnectable();
            eventDispatcher.dispatchError(null, "SCAN", 3001);
        }
    }
}
