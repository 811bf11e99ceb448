/*
 * Runs a classic Bluetooth RFCOMM link to the device in an SppConfig, using its getName as the
 * Bluetooth address and its getUuid as the service record UUID. connect opens the socket; init
 * takes the streams and starts ConnectedThread, which reads and fans bytes out; write sends; close
 * stops the reader and closes everything. Separately, startCheckConnectable polls the device's
 * A2DP state every periodMs. Once A2DP is up, seen by a poll or by a2dpReceiver, polling stops,
 * connectable follows after notifyDelayMs, and a stable timer later clears the failure count. lock
 * guards the socket, streams, timers and counter.
 */
package app.bluetooth.spp;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.ble.core.Transport;
import app.ble.link.ConnectionConfig;
import app.ble.link.SppConfig;
import app.bytes.HexUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class RfcommSppConnection extends Transport {

    /**
     * Set by connect, even when connect later fails, and null until then; init, the receiver and
     * the polls all read it.
     */
    SppConfig device;
    private int periodMs;
    /**
     * Failed polls allowed before error 2002: with periodMs at 6000, poll k runs at 6k s and
     * raises errorCounter to k, so poll 41, at 246 s, finds 40 and reports the error.
     */
    private int maxChecks;
    private int notifyDelayMs;
    /**
     * Failed polls plus check restarts made while stableTimer is pending; it carries over between
     * checks and resets only on error 2002 or in StableConnectionTask.
     */
    private int errorCounter;
    private ListenerRegistry listeners;
    volatile boolean connected;
    Context context;
    /**
     * Static and created by the first instance that finds an adapter, so later instances skip the
     * proxy request in their constructor.
     */
    static ProfileServiceListener profileListener;
    private Timer connectTimer;
    private TimerTask connectTask;
    private Timer stableTimer;
    private TimerTask stableTask;
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Shared by all instances; ProfileServiceListener sets and clears it, and destroy clears it
     * too.
     */
    static BluetoothA2dp a2dpProfile;
    private BluetoothSocket socket = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Connected, initialized, disconnected and connectable events are posted here, so those
     * callbacks run on the main thread; data and error events run on whichever thread dispatches
     * them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Object lock = new Object();
    private ConnectedThread connectedThread;

    public RfcommSppConnection(Context context) {
        periodMs = 6_000;
        maxChecks = 40;
        notifyDelayMs = 2_000;
        errorCounter = 0;

        listeners = new ListenerRegistry();

        this.context = context;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            if (profileListener == null) {
                profileListener = new ProfileServiceListener();
                bluetoothAdapter.getProfileProxy(this.context, profileListener, BluetoothProfile.A2DP);
            }
        }

        // A failed registration is only logged; the instance then gets no A2DP broadcasts and
        // relies on polling alone.
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            this.context.registerReceiver(a2dpReceiver, filter);
        } catch (Exception e) {
            logger.e(e);
        }
    }

    @SuppressLint("MissingPermission")
    private BluetoothSocket createSocket(BluetoothDevice device) {
        logger.e("LorvevelSPP", "createRfcomm: " + this.device.getUuid().toString());

        try {
            // The UUID comes from the stored SppConfig, not from the device argument. Any failure
            // yields null, and socket.connect() below then throws NullPointerException, which the
            // generic catch turns into 2004.
            return device.createRfcommSocketToServiceRecord(this.device.getUuid());
        } catch (Exception e) {
        }

        return null;
    }

    private int connectSocket(BluetoothDevice device) {
        logger.d("LorvevelSPP", "Trying to connect: " + device.getAddress());

        // lock stays held through the blocking connect, so write, close and the timer methods wait
        // for it; the socket field keeps the new socket even when connect fails.
        synchronized (lock) {
            try {
                socket = createSocket(device);

                logger.e("LorvevelSPP", "mbsSocket.connect()");
                socket.connect();

                // SPP connected
                connected = true;

                // Posted to the main looper, so onConnected runs on the main thread rather than on
                // the caller's.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listeners.dispatchConnected();
                    }
                }, 1);
            } catch (IOException ex) {
                logger.e(ex);
                connected = false;
                return 2004;
            } catch (Exception e) {
                logger.e(e);
                connected = false;
                return 2004;
            }
        }

        logger.d("LorvevelSPP", "SUCCESS");
        return 0;
    }

    /**
     * Closes input, output, then the socket, all under lock, and reports 0 only when a socket
     * existed and every close succeeded; a second call finds socket null and returns 2004 without
     * another disconnected event.
     */
    private int disconnectSocket() {
        logger.d("LorvevelSPP", "doDisconnect");
        boolean isOk = false;

        synchronized (lock) {

            try {
                logger.d("LorvevelSPP", "Trying to disconnect: " + device.getName());

                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                }

                if (socket != null) {
                    logger.d("LorvevelSPP", "BluetoothSocket closing");
                    socket.close();

                    // Waits for isConnected to turn false: up to three checks with 500 ms sleeps,
                    // so at most 1.5 s with lock held.
                    for (int i = 0; i < 3; ++i) {
                        if (socket.isConnected()) {
                            SystemClock.sleep(500);
                        } else {
                            logger.d("LorvevelSPP", "BluetoothSocket closed");
                            break;
                        }
                    }
                    socket = null;
                    isOk = true;
                }
            } catch (Exception e) {
                // On failure the remaining references are dropped without closing them; connected
                // still becomes false below.
                inputStream = null;
                outputStream = null;
                socket = null;
                logger.e(e);
            }

            connected = false;
            logger.d("LorvevelSPP", "isOk = " + isOk);

            if (isOk) {
                SystemClock.sleep(10);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listeners.dispatchDisconnected();
                    }
                });
            }
        }

        return isOk ? 0 : 2004;
    }

    /**
     * Requires a connected socket, which init checks through isConnected; the reader starts before
     * onInitialized is posted, so data can reach listeners before that event.
     */
    private int initStreams(BluetoothDevice device) {
        logger.d("LorvevelSPP", "doInit()");

        synchronized (lock) {
            try {
                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();
                startConnectedThread(device.getAddress()); // Start the thread to manage the connection and perform transmissions
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listeners.dispatchInitialized();
                    }
                }, 1);
            } catch (IOException ex) {
                logger.e(ex);
                connected = false;
                return 2004;
            } catch (Exception e) {
                logger.e(e);
                connected = false;
                return 2004;
            }
        }

        logger.d("LorvevelSPP", "SUCCESS");
        return 0;
    }

    /**
     * Blocks in read until bytes arrive, then copies exactly the bytes read into a new array: a
     * 5-byte read dispatches a 5-element array, and a result of 0 or -1 dispatches nothing.
     * Listeners run on ConnectedThread.
     */
    private void readInputStream() throws IOException {
        logger.d("LorvevelSPP", "handleInputStream()");
        byte buffer[] = new byte[2000];
        int bytes = inputStream.read(buffer);
        if (bytes > 0) {
            byte[] bufferFinal = new byte[bytes];
            System.arraycopy(buffer, 0, bufferFinal, 0, bytes);
            logger.d("LorvevelSPP", "read: " + HexUtils.toHexString(bufferFinal));
            listeners.dispatchData(bufferFinal);
        }
    }

    public void addListener(String id, ConnectionListener listener) {
        listeners.addListener(id, listener);
    }

    /**
     * Called from a2dpReceiver on the main thread or from ConnectableCheckTask on its timer
     * thread. It acts only while a check is running; because stopCheckConnectable clears
     * connectTimer under lock, a broadcast and a poll that arrive together yield one connectable
     * event.
     */
    void onA2dpConnected() {
        logger.d("LorvevelSPP", "doPostActionOfA2dpConnected()");
        boolean startStableTimer = false;

        synchronized (lock) {
            if (connectTimer != null) {
                stopCheckConnectable();
                startStableTimer = true;
            }
        }

        // The wait is posted to the main looper, so neither lock nor the calling thread, the main
        // thread when called from a2dpReceiver, is held for notifyDelayMs.
        if (startStableTimer) {

            logger.d("LorvevelSPP", "DELAY_MS_TO_NOTIFY_CONNECTABLE = " + notifyDelayMs);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listeners.dispatchConnectable();
                    startStableConnectionTimer();
                }
            }, notifyDelayMs);
        }
    }

    public BroadcastReceiver a2dpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only CONNECTED for the configured device triggers work; CONNECTING is just logged
            // and every other state is ignored. A missing state extra reads as STATE_DISCONNECTED.
            if (intent.getAction().equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                logger.d("LorvevelSPP", "mA2dpListener: ACTION_CONNECTION_STATE_CHANGED");
                logger.d("LorvevelSPP", "state: " + state);

                @SuppressLint("MissingPermission") BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Before connect() has stored the config there is no device to compare with.
                if (device == null || RfcommSppConnection.this.device == null) {
                    return;
                }
                logger.d("LorvevelSPP", "BDA: " + device.getAddress());
                if (!device.getAddress().equalsIgnoreCase(RfcommSppConnection.this.device.getName())) {
                    return;
                }
                if (state == BluetoothProfile.STATE_CONNECTING) {
                    logger.d("LorvevelSPP", "BluetoothA2dp STATE_CONNECTING");
                } else if (state == BluetoothProfile.STATE_CONNECTED) {
                    logger.d("LorvevelSPP", "BluetoothA2dp STATE_CONNECTED");
                    onA2dpConnected();
                }
            }
        }
    };

    public boolean isConnected() {
        return connected;
    }

    /**
     * The old reader is only flagged to stop; if it is blocked in read, it keeps running until
     * that read returns or throws.
     */
    public void startConnectedThread(String deviceName) {

        stopConnectedThread();

        connectedThread = new ConnectedThread();
        connectedThread.start();
    }

    /**
     * One-shot timer on a daemon thread that fires after 2 * periodMs, 12 s by default; restarting
     * it drops any pending one. While it is pending, startCheckConnectable counts each restart as
     * a failure.
     */
    void startStableConnectionTimer() {
        logger.d("LorvevelSPP", "startStableConnectionTimer");

        synchronized (lock) {
            stopStableConnectionTimer();

            stableTimer = new Timer(true);
            stableTask = new StableConnectionTask();
            stableTimer.schedule(stableTask, this.periodMs * 2);
        }
    }

    /**
     * Synchronized on this, so it never overlaps connect. If the peer drops the link, the reader's
     * read throws and the reader calls close, which cancels that thread, closes the socket and
     * posts onDisconnected. If a caller closes, closing the streams and socket makes the reader's
     * read throw; the reader's own close waits for this one, then returns 2004 because socket is
     * already null.
     */
    @Override
    public synchronized int close() {
        logger.d("LorvevelSPP", "close()");

        synchronized (lock) {
            stopConnectedThread();

            return disconnectSocket();
        }
    }

    /**
     * Only clears the thread's running flag; it does not interrupt a blocked read.
     */
    public void stopConnectedThread() {
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    /**
     * Clears the listeners before close, so the disconnected event that close posts finds no one
     * to call.
     */
    @Override
    public void destroy() {
        logger.d("LorvevelSPP", "destroy()");

        try {
            context.unregisterReceiver(a2dpReceiver);
        } catch (Exception e) {
            logger.e(e);
        }

        // Close proxy connection after use.
        if (bluetoothAdapter != null && a2dpProfile != null) {
            logger.d("LorvevelSPP", "closeProfileProxy(): A2DP");
            // The proxy is static, so closing it affects every instance. profileListener stays
            // set, so a new instance's constructor requests no proxy; instead, the first poll's
            // isA2dpConnected asks for one, returns false and counts a failure.
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
            // a closed proxy is not used again: the next link asks for a new one
            a2dpProfile = null;
        }

        listeners.clearListeners();
        close();
    }

    void stopStableConnectionTimer() {
        logger.d("LorvevelSPP", "stopStableConnectionTimer");

        synchronized (lock) {
            if (stableTimer != null) {
                stableTimer.cancel();
                stableTimer = null;
            }
            if (stableTask != null) {
                stableTask.cancel();
                stableTask = null;
            }
        }
    }

    /**
     * Second step after connect: returns 2003 unless connect succeeded, otherwise the result of
     * initStreams, 0 or 2004.
     */
    @Override
    public int init() {
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(this.device.getName());
        if (device == null) {
            logger.e("LorvevelSPP", "Device not found.  Unable to connect.");
            return 2003;
        }

        if (!this.isConnected()) {
            logger.e("LorvevelSPP", "not connected.");
            return 2003;
        }

        return initStreams(device);
    }

    /**
     * Checks run in order, each failure returning 2002: null config, no adapter or null name,
     * adapter disabled, no remote device. The config is stored before the adapter checks, so even
     * a failed call replaces the device that the polls and the receiver match against. A config
     * that is not an SppConfig throws ClassCastException.
     */
    @Override
    public synchronized int connect(ConnectionConfig device) {
        logger.d("LorvevelSPP", "open: " + (device == null ? null : device.getName()));

        if (device == null) {
            logger.e("LorvevelSPP", "address is invalid");
            return 2002;
        }

        this.device = (SppConfig)device;

        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (this.bluetoothAdapter == null || device.getName() == null) {
            logger.e("LorvevelSPP", "BluetoothAdapter not initialized or invalid parameter.");
            return 2002;
        }

        if (!this.bluetoothAdapter.isEnabled()) {
            logger.e("LorvevelSPP", "mBluetoothAdapter is not enable.");
            return 2002;
        }

        BluetoothDevice _device = this.bluetoothAdapter.getRemoteDevice(device.getName());
        if (_device == null) {
            logger.e("LorvevelSPP", "Device not found.  Unable to connect.");
            return 2002;
        }

        return connectSocket(_device);
    }

    /**
     * Restarts polling from scratch. If stableTimer is still pending, meaning connectable was
     * dispatched less than 2 * periodMs ago, the restart counts as a failure. With errorCounter at
     * 39, that makes 40: error 2002 is dispatched, the counter resets and no poll is scheduled.
     * Both events are dispatched on the calling thread while lock is held.
     */
    @Override
    public void startCheckConnectable() {
        logger.d("LorvevelSPP", "startCheckConnectable");

        synchronized (lock) {
            if (connectTimer != null) {
                connectTimer.cancel();
                connectTimer = null;
            }
            if (connectTask != null) {
                connectTask.cancel();
                connectTask = null;
            }
            if (stableTimer != null) {
                logger.d("LorvevelSPP", "mConnectionErrorCounter = " + errorCounter);
                ++errorCounter;
            }
            if (errorCounter >= maxChecks) {
                logger.d("LorvevelSPP", "Check Connectable Timeout!!");
                listeners.dispatchError(2002);
                errorCounter = 0;
            } else {
                listeners.dispatchStartCheckConnectable();
                this.connectTask = new ConnectableCheckTask();
                this.connectTimer = new Timer();
                // The first poll comes after periodMs, then one every periodMs until stopCheckConnectable.
                this.connectTimer.schedule(this.connectTask, periodMs, periodMs);
            }
        }
    }

    /**
     * Does nothing when no check is running, and leaves errorCounter as it is, so the next check
     * continues from the current count.
     */
    @Override
    public void stopCheckConnectable() {
        logger.d("LorvevelSPP", "stopCheckConnectable");

        synchronized (lock) {
            if (connectTimer != null) {
                connectTimer.cancel();
                connectTimer = null;
            }

            if (connectTask != null) {
                connectTask.cancel();
                connectTask = null;
            }
        }
    }

    /**
     * Requires init to have opened outputStream; before that, or after close, the write throws and
     * 1 is returned rather than a 2xxx code. It waits for lock, so it never interleaves with
     * connect, init or close.
     */
    @Override
    public int write(byte[] data) {
        logger.d("LorvevelSPP", "write()");

        synchronized (lock) {
            try {
                logger.d("LorvevelSPP", "write: " + HexUtils.toHexString(data));
                outputStream.write(data);
            } catch (Exception e) {
                logger.e(e);
                return 1;
            }
        }

        logger.d("LorvevelSPP", "write() done");
        return 0;
    }

    class ConnectableCheckTask extends TimerTask {
        ConnectableCheckTask() {
        }

        /**
         * Runs on connectTimer's thread. A missing or disabled adapter skips the poll without
         * counting it. The limit check comes first, so the poll that finds errorCounter at
         * maxChecks stops the check and reports the error instead of polling.
         */
        @Override
        public void run() {
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                return;
            }
            logger.d("LorvevelSPP", "PERIOD_MS_TO_CHECK_PROFILE = " + periodMs);
            logger.d("LorvevelSPP", "MAX_COUNT_OF_PROFILE_CHECK = " + maxChecks);
            logger.d("LorvevelSPP", "mConnectionErrorCounter = " + errorCounter);
            if (errorCounter >= maxChecks) {
                logger.d("LorvevelSPP", "Check Connectable Timeout!!");
                stopCheckConnectable();
                listeners.dispatchError(2002);
                errorCounter = 0;
                return;
            }
            String scanMode = "";
            switch (bluetoothAdapter.getScanMode()) {
                case BluetoothAdapter.SCAN_MODE_CONNECTABLE: {
                    scanMode = "SCAN_MODE_CONNECTABLE";
                    break;
                }
                case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE: {
                    scanMode = "SCAN_MODE_CONNECTABLE_DISCOVERABLE";
                    break;
                }
                case BluetoothAdapter.SCAN_MODE_NONE: {
                    scanMode = "SCAN_MODE_NONE";
                    break;
                }
            }
            logger.d("LorvevelSPP", "BluetoothAdapter scanMode: " + scanMode);
            // A failed poll adds one; a success hands over to onA2dpConnected, which stops this
            // timer.
            if (!this.isA2dpConnected(device.getName())) {
                ++errorCounter;
                return;
            }
            onA2dpConnected();
        }

        /**
         * While the static proxy is unbound, each poll requests it again and returns false; the
         * proxy arrives asynchronously through onServiceConnected.
         */
        private boolean isA2dpConnected(String address) {
            logger.d("LorvevelSPP", "isA2dpconnected: " + address);

            if (a2dpProfile == null) {
                logger.d("LorvevelSPP", "getProfileProxy: A2DP");
                bluetoothAdapter.getProfileProxy(context, profileListener, BluetoothProfile.A2DP);
                return false;
            }

            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            int state = a2dpProfile.getConnectionState(device);
            if (state == BluetoothProfile.STATE_CONNECTED) {
                logger.d("LorvevelSPP", "A2DP profile of " + address + ": CONNECTED");
                return true;
            }

            logger.d("LorvevelSPP", "A2DP profile of " + address + ": " + state);
            return false;
        }
    }

    class ProfileServiceListener implements BluetoothProfile.ServiceListener {
        ProfileServiceListener() {

        }

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            logger.d("LorvevelSPP", "onServiceConnected: profile= " + profile);

            if (profile == BluetoothProfile.A2DP) {
                a2dpProfile = (BluetoothA2dp) proxy;
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            logger.d("LorvevelSPP", "onServiceDisconnected: profile= " + profile);

            if (profile == BluetoothProfile.A2DP) {
                a2dpProfile = null;
            }
        }
    }

    class StableConnectionTask extends TimerTask {
        StableConnectionTask() {

        }

        /**
         * Fires once, 2 * periodMs after the last startStableConnectionTimer: it clears the
         * failure count and stableTimer, so later check restarts stop counting as failures.
         */
        @Override
        public void run() {
            synchronized (lock) {
                errorCounter = 0;
                stableTimer.cancel();
                stableTimer = null;
            }
        }
    }

    private class ConnectedThread extends Thread {

        private boolean running;

        public ConnectedThread() {
            running = true;
        }

        public void cancel() {
            running = false;
            logger.d("LorvevelSPP", "ConnectedThread cancel");
        }

        /**
         * Keeps reading from the socket's input stream until cancelled or an I/O error closes the connection.
         */
        @Override
        public void run() {
            logger.d("LorvevelSPP", "ConnectedThread running");

            // Exceptions other than IOException are only logged, and the loop reads again.
            while (running) {
                try {
                    // Read from the InputStream
                    if (socket != null) {
                        readInputStream();
                    }
                } catch (IOException e) {
                    logger.d("LorvevelSPP", "Connected thread IO exec: " + (running ? (e.getMessage()) : (e.getMessage() + "--by user")));
                    RfcommSppConnection.this.close();
                    return;
                } catch (IndexOutOfBoundsException e) {
                    logger.e(e);
                    e.printStackTrace();
                } catch (Exception e) {
                    logger.e(e);
                    e.printStackTrace();
                }
            }
            logger.d("LorvevelSPP", "ConnectedThread closed");
        }
    }

}
