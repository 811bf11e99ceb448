/*
 * Wraps a FotaManager bound to one ConnectionConfig and the BluetoothLinker, and relays its
 * callbacks to two listeners: progress, completion, reboot and failure go to the TransferListener,
 * and agent channel, text, version, status and command events go to the AgentChannelListener. The
 * constructor registers both library hooks under TAG, so events may arrive as soon as the manager
 * runs. Both listeners must be set first, since the forwarding code calls them without a null
 * check. A normal run is setBinFilePath, startTransfer, then applyNewFirmware after
 * onTransferCompleted; stop cancels and destroy releases the manager.
 */
package app.fota;

import app.ble.link.ConnectionConfig;
import app.device.DeviceRole2;
import bt.core.linker.BluetoothLinker;
import lorvevel.fota.FotaEventListener;
import lorvevel.fota.FotaManager;
import lorvevel.fota.error.FotaErrorCode;
import lorvevel.fota2.FotaCallback;

/**
 * One firmware update session (AB1568) over lorvevel.fota's FotaManager: one image for the agent, or
 * for both buds one after the other with a role handover between them. lorvevel.fota has no adaptive
 * or partial-read mode and commits only when asked, so those settings of startTransfer have no
 * effect.
 */
public class TransferSession {
    private static final String TAG = "TransferSession";
    private final FotaManager manager;
    private final ConnectionConfig config;
    private TransferListener transferListener;
    private AgentChannelListener agentChannelListener;
    private String binFilePath;

    public TransferSession(BluetoothLinker hub, ConnectionConfig config) {
        this.config = config;
        // setTargetAddress later rewrites the name on this same config object, which is the object
        // startTransfer passes to manager.start.
        manager = new FotaManager(config.getName(), hub, config);
        manager.addCallback(TAG, fotaCallback);
        manager.addListener(TAG, eventListener);
    }

    public void setTargetAddress(String address) {
        config.setName(address);
    }

    public void setTransferListener(TransferListener listener) {
        transferListener = listener;
    }

    public void setAgentChannelListener(AgentChannelListener listener) {
        agentChannelListener = listener;
    }

    /**
     * The image, the same for both buds of a pair.
     */
    public void setBinFilePath(String path) {
        binFilePath = path;
    }

    public void requestSingleFotaInfo() {
        manager.querySingleFotaInfo();
    }

    public void requestDualFotaInfo() {
        manager.queryDualFotaInfo();
    }

    public void startTransfer(int batteryThreshold, boolean background, boolean dual, boolean adaptive, int partialReadKB) {
        // The same path is given for both buds, so a dual update writes one image to each.
        manager.setFilePaths(binFilePath, binFilePath);
        // background, adaptive and partialReadKB are never passed on; the manager always gets
        // fixed false and true arguments around dual.
        manager.start(config, batteryThreshold, false, dual, true);
    }

    public void applyNewFirmware(int batteryThreshold) {
        manager.startCommitProcess(batteryThreshold);
    }

    public void stop() {
        manager.cancelFota();
    }

    public void destroy() {
        manager.destroy();
    }

    private final FotaCallback fotaCallback = new FotaCallback() {
        @Override
        public void onAgentChannelReceived(boolean rightSide) {
            agentChannelListener.onAgentChannelReceived(rightSide);
        }

        @Override
        public void onTransferCompleted() {
            transferListener.onTransferCompleted();
        }

        @Override
        public void onCompleted() {
            transferListener.onCompleted();
        }

        @Override
        public void onDeviceRebooted() {
            transferListener.onDeviceRebooted();
        }

        @Override
        public void onProgressChanged(int role, int progress) {
            // Any role id other than PARTNER's is reported as AGENT.
            transferListener.onProgressChanged(progress, role == DeviceRole2.PARTNER.getId() ? DeviceRole2.PARTNER : DeviceRole2.AGENT);
        }

        @Override
        public void onFailed(int stage, int error) {
            // The error int indexes FotaErrorCode.values() directly, so it must lie within the
            // enum and follow its declaration order; stage is not forwarded.
            transferListener.onFailed(FotaErrorCode.values()[error]);
        }
    };

    private final FotaEventListener eventListener = new FotaEventListener() {
        @Override
        public void onMessage(String msg) {
            agentChannelListener.onInfoReceived(msg);
        }

        @Override
        public void onWarning(String msg) {
            agentChannelListener.onReportReceived(msg);
        }

        @Override
        public void onResponse(byte role, String version) {
            agentChannelListener.onFotaInfoReceived(role, version);
        }

        @Override
        public void onStatus(String newState) {
            agentChannelListener.onStatusReceived(newState);
        }

        @Override
        public void onCommandEvent(byte role, String state, int value) {
            agentChannelListener.onAtCommandResponse(role, state, value);
        }

    };
}
