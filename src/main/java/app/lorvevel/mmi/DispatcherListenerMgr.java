/*
 * Forwards each MMI listener report straight to the EventDispatcher singleton, one call per
 * report, on the caller's thread. The dispatcher is fetched once when the manager is built, and no
 * report is filtered or changed apart from the role's width.
 */
package app.lorvevel.mmi;

import app.device.DeviceRole2;
import app.listener.MmiListenerMgr;

/**
 * What the app.mmi.stage stages report, when this manager runs them: each result goes on to the
 * event dispatcher's listeners as the dispatcher's own stages report it.
 */
class DispatcherListenerMgr extends MmiListenerMgr {
    private final EventDispatcher dispatcher = EventDispatcher.getInstance();

    @Override
    public void notifyBytePair(byte role, byte level) {
        dispatcher.broadcastPairValue(role, level);
    }

    @Override
    public void logDeviceName(int role, boolean result, boolean isDefault, String name) {
        // The int role is cast to a byte, keeping only its low 8 bits to match the dispatcher's
        // byte roles; e.g. 258 arrives as 2.
        dispatcher.broadcastNamedEvent((byte) role, result, isDefault, name);
    }

    @Override
    public void logNameStatus(byte role, byte status) {
        dispatcher.broadcastSwitchChanged(role, status);
    }

    @Override
    public void logDeviceInfo(DeviceRole2 role, String firmware, String customerId) {
        dispatcher.broadcastTextPair(role, firmware, customerId);
    }

    @Override
    public void notifyByteFlag(byte role, byte status) {
        dispatcher.broadcastStateFlag(role, status);
    }

    @Override
    public void logReloadStatus(byte role, byte status) {
        dispatcher.broadcastFlagChanged(role, status);
    }

    @Override
    public void notifyIrOnOff(byte onOff) {
        // This report has no role: the IR state reaches every listener as a single byte.
        dispatcher.broadcastModeChanged(onOff);
    }

    @Override
    public void logGameMode(boolean enabled) {
        dispatcher.broadcastEnabled(enabled);
    }
}
