/*
 * Base for device controllers that share one static list of device listeners and broadcast change
 * and read events to it. Each listener is added once and removed on request. Both dispatch methods
 * walk the list while holding its monitor, so a register or unregister call from another thread
 * waits until a broadcast has finished.
 */
package app.device.control;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelBaseControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

import java.util.LinkedList;

public abstract class BaseDeviceControl implements LorvevelBaseControl
{
    String tag = "SDKBaseControl";
    LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * Static, so every controller instance and subclass sees the same listeners. The list object
     * itself is the monitor for every access to it.
     */
    protected static LinkedList<LorvevelDeviceListener> listeners = new LinkedList<>();

    /**
     * Returns false when the flow could not be started. DeviceControlManager.execFlow then moves
     * on to the next queued flow.
     */
    abstract boolean executeFlow(ControlFlow flowObj);

    /**
     * responseStatusCode must be non-null, because its description is logged. msg may be null and
     * is then passed on as null. Listeners are called in registration order on the calling thread.
     * They must not register or unregister from inside the callback, since the list is being
     * iterated at that point.
     */
    public void notifyGlobalChanged(LorvevelStatusCode responseStatusCode, LorvevelBaseMsg msg)
    {
        logger.d(tag, "onGlobalChanged");

        synchronized (listeners)
        {
            logger.d(tag, "code = " + responseStatusCode.getDescription());
            if (msg != null)
            {
                logger.d(tag, "msg = " + msg.getMsgID().getCmdName());
                logger.d(tag, "isPush = " + msg.isPush());
            }

            for (LorvevelDeviceListener deviceListener : listeners)
            {
                deviceListener.onChanged(responseStatusCode, msg);
            }
        }
    }

    public void notifyGlobalRead(LorvevelStatusCode responseStatusCode, LorvevelBaseMsg msg)
    {
        logger.d(tag, "onGlobalRead");

        synchronized (listeners)
        {
            logger.d(tag, "code = " + responseStatusCode.getDescription());
            if (msg != null)
            {
                logger.d(tag, "msg = " + msg.getMsgID().getCmdName());
            }

            for (LorvevelDeviceListener deviceListener : listeners)
            {
                deviceListener.onRead(responseStatusCode, msg);
            }
        }
    }

    @Override
    public void registerGlobalListener(LorvevelDeviceListener deviceListener)
    {
        logger.d(tag, "registerGlobalListener");
        synchronized (listeners)
        {
            // Duplicates are ignored, judged by equals, so a listener receives each event only
            // once.
            if (listeners.contains(deviceListener) == false)
            {
                logger.d(tag, "gDeviceListenerList.add()");
                listeners.add(deviceListener);
                logger.d(tag, "gDeviceListenerList size = " + listeners.size());
            }
        }
    }

    @Override
    public void unregisterGlobalListener(LorvevelDeviceListener deviceListener)
    {
        logger.d(tag, "unregisterGlobalListener");
        synchronized (listeners)
        {
            // Unregistering a listener that was never added does nothing.
            if (listeners.contains(deviceListener))
            {
                logger.d(tag, "gDeviceListenerList.remove()");
                listeners.remove(deviceListener);
                logger.d(tag, "gDeviceListenerList size = " + listeners.size());
            }
        }
    }
}
