/*
 * Provides the single process-wide manager that owns the device connector, builds controllers on
 * demand and runs queued control flows one at a time. Callers enqueue a ControlFlow with addFlow.
 * When nothing is running, the queue head is claimed as runningFlow and execFlow dispatches it to
 * the PEQ, common or chip-specific base controller; runNextFlow claims the next flow after a
 * failed start or on later calls. The static fair lock guards the queue hand-off, initialization
 * and teardown. Each guarded block runs only if the lock is taken at once or within three seconds.
 * Controllers are cached and rebuilt when the connector's current device has a different target
 * address.
 */
package app.device.control;

import android.content.Context;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.PEQControl;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.ota.LorvevelFOTAControl;
import com.lorvevel.sdk.api.utils.ChipType;
import com.lorvevel.sdk.api.utils.DeviceType;
import com.lorvevel.sdk.api.utils.FotaStatus;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DeviceControlManager
{
    /**
     * execFlow routes the five EQ commands to the PEQ controller, GET_CHIP_NAME and
     * GET_DEVICE_TYPE to the common controller, and all others to the chip's base controller.
     */
    enum FlowCommand
        {
        GET_ALL_EQ_SETTINGS, GET_RUNNING_EQ_SETTINGS, SET_EQ_SETTINGS, RESET_EQ_SETTINGS, REPLACE_EQ_SETTINGS,
        GET_DEVICE_INFO, SET_DEVICE_NAME,
        GET_ANC_SETTINGS, SET_ANC_SETTINGS,
        GET_AUTO_PLAY_PAUSE_STATUS, SET_AUTO_PLAY_PAUSE_STATUS,
        GET_AUTO_POWER_OFF_STATUS, SET_AUTO_POWER_OFF_STATUS,
        GET_MULTI_AI_STATUS, SET_MULTI_AI_STATUS,
        GET_FIND_MY_BUDS, SET_FIND_MY_BUDS,
        GET_GESTURE_STATUS, SET_GESTURE_STATUS, RESET_GESTURE_STATUS,
        GET_RUNNING_OTA_INFO, GET_TWS_CONNECT_STATUS, SYNC_CRC_WITH_DEVICE, GET_SEALING_STATUS,
        GET_BATTERY_INFO, GET_CHIP_NAME, GET_SMART_SWITCH_STATUS, SET_SMART_SWITCH_STATUS,
        GET_TOUCH_STATUS, SET_TOUCH_STATUS,
        SEND_CUSTOM_CMD,
        GET_SDK_VERSION, GET_SHARE_MODE_STATE, SET_SHARE_MODE, GET_DEVICE_TYPE
        };

    /**
     * Static and shared by all users of the manager. Fair ordering applies only to the timed
     * tryLock; the untimed tryLock() takes a free lock at once, ignoring waiting threads.
     */
    static ReentrantLock lock = new ReentrantLock(true);
    /**
     * Pending flows in arrival order. The concurrent queue needs no lock for add and poll, but
     * claiming runningFlow from it is done under the lock.
     */
    static ConcurrentLinkedQueue<ControlFlow> flowQueue = new ConcurrentLinkedQueue<>();
    /**
     * The flow being executed, or null when idle. addFlow starts a flow only while this is null,
     * and runNextFlow replaces it with the next queued flow or null.
     */
    static ControlFlow runningFlow;

    private Context context;
    private Connector connector;
    String tag = "LorvevelSDK";
    LorvevelLogger logger = LorvevelLogger.getInstance();

    /**
     * chipType selects which chip controller and FOTA controller the getters build. initChip sets
     * it and initManagers resets it to UNKNOWN.
     */
    public ChipType chipType = ChipType.UNKNOWN;
    public DeviceType deviceType = DeviceType.UNKNOWN;
    FotaStatus fotaStatus = FotaStatus.STATUS_UNKNOWN;
    boolean fotaRunning = false;
    boolean fotaWaiting = false;
    boolean rhoNotified = false;

    /**
     * Read through isReady; initManagers clears it.
     */
    boolean ready = false;
    boolean pending;
    boolean busy = false;
    /**
     * Gate for getDeviceControl, getPeqControl and getFotaControl: while false they log and return
     * null. initManagers clears it, and initChip leaves it unchanged.
     */
    boolean chipInitialized = false;

    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static DeviceControlManager instance = new DeviceControlManager();

    private DeviceControlManager()
        {
        }

    public static DeviceControlManager getInstance()
        {
        return instance;
        }

    /**
     * Enqueues flowObj and starts a flow only if none is running. Example: with an empty queue and
     * runningFlow null, addFlow(A) queues A, polls it back as runningFlow and runs it. A later
     * addFlow(B) while A is running only queues B, which then waits for runNextFlow. If the lock
     * is not obtained within three seconds, the flow stays queued and is not started here.
     */
    void addFlow(ControlFlow flowObj)
        {
        logger.d(tag, "addFlow-begin");
        // A null flow is only logged and never queued; ConcurrentLinkedQueue would reject it with
        // an exception.
        if (flowObj == null)
            {
            logger.d(tag, "flowObj is null");
            }
        else
            {
            logger.d(tag, "addFlow: " + flowObj.getCommand());
            flowQueue.add(flowObj);
            ControlFlow next = null;
            try
                {
                // tryLock() takes a free lock without waiting. The timed call waits up to 3000 ms
                // and can be interrupted, which the catch logs. The same pattern is used by every
                // locked method here.
                if (lock.tryLock() || lock.tryLock(3000, TimeUnit.MILLISECONDS))
                    {
                    if (runningFlow == null)
                        {
                        // The queue head is claimed, so this may start an earlier queued flow
                        // rather than flowObj.
                        next = runningFlow = flowQueue.poll();
                        }
                    else
                        {
                        logger.d(tag, "mRunningFlow: " + runningFlow.getCommand());
                        }
                    }
                }
            catch (Exception e)
                {
                logger.e(e);
                }
            finally
                {
                // Unlocks only if a hold was actually taken, since unlocking a lock that is not
                // held throws IllegalMonitorStateException. Under reentrant nesting this releases
                // just this method's own hold.
                if (lock.isHeldByCurrentThread()) lock.unlock();
                }
            // next is null when a flow was already running or the lock was not obtained, and
            // startFlow then does nothing.
            startFlow(next);
            logger.d(tag, "addFlow-end");
            }
        }

    /**
     * Releases the MMI, PEQ and common managers, then the three FOTA controllers, and finally the
     * connector. The fields keep their references; initChip nulls them afterwards. destroyManagers
     * takes the same reentrant lock again, which succeeds at once on this thread.
     */
    public void destroy()
        {
        logger.d(tag, "destroy()");
        try
            {
            if (lock.tryLock() || lock.tryLock(3000, TimeUnit.MILLISECONDS))
                {
                destroyManagers();

                if (ab155xFotaControl != null)
                    {
                    ab155xFotaControl.destroy();
                    }

                if (ab1562FotaControl != null)
                    {
                    ab1562FotaControl.destroy();
                    }

                if (ab1568FotaControl != null)
                    {
                    ab1568FotaControl.destroy();
                    }

                connector.destroy();
                }
            }
        catch (Exception e)
            {
            logger.e(e);
            }
        finally
            {
            if (lock.isHeldByCurrentThread()) lock.unlock();
            }
        }

    /**
     * Shuts down the controllers' managers but leaves the fields that hold them set. FOTA
     * controllers and the connector are not touched.
     */
    void destroyManagers()
        {
        logger.d(tag, "destroyMgr-begin");
        try
            {
            if (lock.tryLock() || lock.tryLock(3000, TimeUnit.MILLISECONDS))
                {
                if (ab155xControl != null)
                    {
                    ab155xControl.getLorvevelMmiMgr().destroy();
                    }

                if (ab1562Control != null)
                    {
                    ab1562Control.getLorvevelMmiMgr().destroy();
                    }

                if (ab1568Control != null)
                    {
                    ab1568Control.getLorvevelMmiMgr().destroy();
                    // The AB1568 controller also owns a device commander, which is released with
                    // its MMI manager.
                    ab1568Control.deviceCommander.destroy();
                    }

                if (peqControl != null)
                    {
                    peqControl.getLorvevelPeqMgr().destroy();
                    }

                if (commonControl != null)
                    {
                    commonControl.getCommonMgr().destroy();
                    }
                }
            }
        catch (Exception e)
            {
            logger.e(e);
            }
        finally
            {
            if (lock.isHeldByCurrentThread()) lock.unlock();
            }
        logger.d(tag, "destroyMgr-end");
        }

    /**
     * Dispatches a claimed flow to the controller for its command. The peqControl and
     * commonControl fields are used as they are, without the getters' creation or device check. If
     * the needed controller is null, or getBaseControl returns null, the call throws, and
     * startFlow discards the flow and moves on.
     */
    void execFlow(ControlFlow flowObj)
        {
        logger.d(tag, "execFlow-begin");
        boolean ret;
        switch (flowObj.getCommand())
            {
            case GET_ALL_EQ_SETTINGS:
            case GET_RUNNING_EQ_SETTINGS:
            case SET_EQ_SETTINGS:
            case RESET_EQ_SETTINGS:
            case REPLACE_EQ_SETTINGS:
                {
                ret = peqControl.executeFlow(flowObj);
                break;
                }
            case GET_CHIP_NAME:
            case GET_DEVICE_TYPE:
                {
                ret = commonControl.executeFlow(flowObj);
                break;
                }
            default:
                {
                ret = getBaseControl().executeFlow(flowObj);
                break;
                }
            }

        // A false result means the flow did not start, so the queue is advanced here.
        if (ret == false)
            {
            logger.d(tag, "ret == false");
            // Each flow that fails to start adds one stack level until one starts or the queue
            // empties.
            runNextFlow();
            }

        logger.d(tag, "execFlow-end");
        }

    /**
     * Unlike the other controller getters, this one does not check chipInitialized, so it can be
     * built before the chip type is known. When the device changed, the old common manager is
     * destroyed before the replacement is built.
     */
    DeviceIdentityControl getCommonControl()
        {
        if (connector == null)
            {
            logger.d(tag, "mLorvevelConnector == null");
            return null;
            }

        if (commonControl == null)
            {
            logger.d(tag, "create LorvevelCommonControl");
            commonControl = new CommonControl(getConnector());
            }
        else if (isDifferentDevice(commonControl.getDevice()))
            {
            commonControl.getCommonMgr().destroy();
            logger.d(tag, "create another LorvevelCommonControl");
            commonControl = new CommonControl(getConnector());
            }
        return commonControl;
        }

    public Connector getConnector()
        {
        return connector;
        }

    /**
     * Returns the controller for chipType, creating it on first use and replacing it when the
     * connected device changed. Returns null without a connector, before chip initialization, or
     * when chipType is UNKNOWN or any unlisted value. Example: with chipType AB1562 and a cached
     * controller whose agent device has the same target address, the same instance is returned.
     * This getter takes no lock.
     */
    public LorvevelDeviceControl getDeviceControl()
        {
        if (connector == null)
            {
            logger.d(tag, "mLorvevelConnector == null");
            return null;
            }

        if (chipInitialized)
            {
            if (chipType == ChipType.AB155x)
                {
                if (ab155xControl == null)
                    {
                    logger.d(tag, "create AB155xDeviceControl");
                    ab155xControl = new DeviceControl(getConnector());
                    }
                else if (isDifferentDevice(ab155xControl.getAgentDevice()))
                    {
                    // The old controller's MMI manager is shut down before its reference is
                    // dropped.
                    ab155xControl.getLorvevelMmiMgr().destroy();
                    logger.d(tag, "create another AB155xDeviceControl");
                    ab155xControl = new DeviceControl(getConnector());
                    }
                return ab155xControl;
                } else if (chipType == ChipType.AB1562)
                {
                if (ab1562Control == null)
                    {
                    logger.d(tag, "create AB1562DeviceControl");
                    ab1562Control = new LorvevelDeviceControlImpl(getConnector());
                    }
                else if (isDifferentDevice(ab1562Control.getAgentDevice()))
                    {
                    ab1562Control.getLorvevelMmiMgr().destroy();
                    logger.d(tag, "create another AB1562DeviceControl");
                    ab1562Control = new LorvevelDeviceControlImpl(getConnector());
                    }
                return ab1562Control;
                } else if (chipType == ChipType.AB1568)
                {
                if (ab1568Control == null)
                    {
                    logger.d(tag, "create AB1568DeviceControl");
                    ab1568Control = new Ab1568DeviceControl(getConnector());
                    }
                else if (isDifferentDevice(ab1568Control.getAgentDevice()))
                    {
                    ab1568Control.getLorvevelMmiMgr().destroy();
                    ab1568Control.deviceCommander.destroy();
                    logger.d(tag, "create another AB1568DeviceControl");
                    ab1568Control = new Ab1568DeviceControl(getConnector());
                    }
                return ab1568Control;
                }
            }
        else
            {
            logger.d(tag, "chip not initialized");
            }

        return null;
        }

    /**
     * One cached controller per supported chip type. Only the one matching chipType is created or
     * returned, while destroyManagers releases whichever exist.
     */
    private DeviceControl ab155xControl;
    private LorvevelDeviceControlImpl ab1562Control;
    private Ab1568DeviceControl ab1568Control;

    /**
     * A single PEQ controller serves every chip type. It requires chipInitialized but no
     * particular chipType.
     */
    public PEQControl getPeqControl()
        {
        if (connector == null)
            {
            logger.d(tag, "mLorvevelConnector == null");
            return null;
            }

        if (chipInitialized)
            {
            if (peqControl == null)
                {
                logger.d(tag, "create LorvevelPEQControl");
                peqControl = new PeqController(getConnector());
                }
            else if (isDifferentDevice(peqControl.getDevice()))
                {
                peqControl.getLorvevelPeqMgr().destroy();
                logger.d(tag, "create another LorvevelPEQControl");
                peqControl = new PeqController(getConnector());
                }
            return peqControl;
            }
        else
            {
            logger.d(tag, "chip not initialized");
            }

        return null;
        }

    /**
     * Cached per chip type like the device controllers. initManagers keeps these and only initChip
     * clears them, so getFotaControl can reuse them after a managers reset if the device address
     * is unchanged.
     */
    private Ab155xFotaControl ab155xFotaControl;
    private Ab1562FotaControl ab1562FotaControl;
    private Ab1568FotaControl ab1568FotaControl;

    public LorvevelFOTAControl getFotaControl()
        {
        if (connector == null)
            {
            logger.d(tag, "mLorvevelConnector == null");
            return null;
            }

        if (chipInitialized)
            {
            if (chipType == ChipType.AB155x)
                {
                if (ab155xFotaControl == null)
                    {
                    logger.d(tag, "create AB155xFotaControl");
                    ab155xFotaControl = new Ab155xFotaControl(connector);
                    }
                else if (isDifferentDevice(ab155xFotaControl.getDevice()))
                    {
                    ab155xFotaControl.destroy();
                    logger.d(tag, "create another AB155xFotaControl");
                    ab155xFotaControl = new Ab155xFotaControl(connector);
                    }
                return ab155xFotaControl;
                } else if (chipType == ChipType.AB1562)
                {
                if (ab1562FotaControl == null)
                    {
                    logger.d(tag, "create AB1562FotaControl");
                    ab1562FotaControl = new Ab1562FotaControl(connector);
                    }
                else if (isDifferentDevice(ab1562FotaControl.getDevice()))
                    {
                    ab1562FotaControl.destroy();
                    logger.d(tag, "create another AB1562FotaControl");
                    ab1562FotaControl = new Ab1562FotaControl(connector);
                    }
                return ab1562FotaControl;
                } else if (chipType == ChipType.AB1568)
                {
                if (ab1568FotaControl == null)
                    {
                    logger.d(tag, "create mAB1568FotaControl");
                    ab1568FotaControl = new Ab1568FotaControl(connector);
                    }
                else if (isDifferentDevice(ab1568FotaControl.getDevice()))
                    {
                    ab1568FotaControl.destroy();
                    logger.d(tag, "create another AB1568FotaControl");
                    ab1568FotaControl = new Ab1568FotaControl(connector);
                    }
                return ab1568FotaControl;
                }
            }
        else
            {
            logger.d(tag, "chip not initialized");
            }

        return null;
        }

    /**
     * The cast assumes each controller returned by getDeviceControl extends BaseDeviceControl;
     * otherwise it throws ClassCastException.
     */
    public BaseDeviceControl getBaseControl()
        {
        LorvevelDeviceControl deviceControl = getDeviceControl();
        if (deviceControl == null)
            {
            return null;
            }
        else
            {
            return ((BaseDeviceControl) deviceControl);
            }
        }

    public ChipType getChipType()
        {
        return chipType;
        }

    public DeviceType getDeviceType()
        {
        return deviceType;
        }

    public FotaStatus getFotaStatus()
        {
        return fotaStatus;
        }

    /**
     * Same as initChip with UNKNOWN, so the chip-specific getters return null until chipType is
     * set to a known chip.
     */
    public void init(Context cntx)
        {
        logger.d(tag, "init()");

        // Default initialization
        initChip(cntx, ChipType.UNKNOWN);
        }

    /**
     * Tears down and replaces the connector and drops every cached controller. Each getter then
     * builds a fresh one on the new connector. chipInitialized is not changed here.
     */
    public void initChip(Context cntx, ChipType targetChipType)
         {
        logger.d(tag, "init(): " + targetChipType);
        try
            {
            // context and chipType are assigned before teardown. destroy runs while this thread
            // already holds the lock, so its own tryLock succeeds at once.
            if (lock.tryLock() || lock.tryLock(3000, TimeUnit.MILLISECONDS))
                {
                context = cntx;
                chipType = targetChipType;

                // The connector and controllers of an earlier init are released before they are
                // dropped, so their links and listeners do not stay alive.
                if (connector != null)
                    {
                    destroy();
                    }
                // Every cached controller was built on the previous connector, so all of them are
                // cleared below.
                connector = new Connector(cntx);

                commonControl = null;

                peqControl = null;
                ab155xFotaControl = null;
                ab1562FotaControl = null;
                ab1568FotaControl = null;
                ab155xControl = null;
                ab1562Control = null;
                ab1568Control = null;
                }
            }
        catch (Exception e)
            {
            logger.e(e);
            }
        finally
            {
            if (lock.isHeldByCurrentThread()) lock.unlock();
            }
        }

    /**
     * Resets to the state before chip detection: managers destroyed and dropped, chipType UNKNOWN,
     * chipInitialized and ready false. The connector and FOTA controllers are kept.
     */
    void initManagers()
        {
        logger.d(tag, "initMgr-begin");
        try
            {
            if (lock.tryLock() || lock.tryLock(3000, TimeUnit.MILLISECONDS))
                {
                destroyManagers();

                commonControl = null;

                peqControl = null;
                ab155xControl = null;
                ab1562Control = null;
                ab1568Control = null;

                chipType = ChipType.UNKNOWN;
                chipInitialized = false;
                ready = false;
                }
            }
        catch (Exception e)
            {
            logger.e(e);
            }
        finally
            {
            if (lock.isHeldByCurrentThread()) lock.unlock();
            }
        logger.d(tag, "initMgr-end");
        }

    /**
     * Forgets all pending flows and the running one. A flow already executing is not stopped; only
     * its slot is cleared, so the next addFlow starts a new flow at once.
     */
    void initFlowQueue()
        {
        logger.d(tag, "initFlowQueue-begin");
        try
            {
            if (lock.tryLock() || lock.tryLock(3000, TimeUnit.MILLISECONDS))
                {
                flowQueue.clear();
                runningFlow = null;
                }
            }
        catch (Exception e)
            {
            logger.e(e);
            }
        finally
            {
            if (lock.isHeldByCurrentThread()) lock.unlock();
            }
        logger.d(tag, "initFlowQueue-end");
        }

    public boolean isReady()
        {
        return ready;
        }

    /**
     * Compares the cached device's target address with that of the connector's current device
     * using equals. This needs a non-null connector, current device and cached device; each getter
     * calls it only after its connector check. Example: equal addresses return false, and the
     * cached controller is reused.
     */
    boolean isDifferentDevice(LorvevelDevice cachedDevice)
        {
        LorvevelDevice device = connector.getDevice();
        return !(cachedDevice.getTargetAddr().equals(device.getTargetAddr()));
        }

    public boolean isBusy()
        {
        return busy;
        }

    /**
     * Polls the next queued flow as runningFlow, or clears it when the queue is empty, and runs it
     * once the lock is released: a flow's start takes the MMI manager's lock, which the delivery
     * thread holds while it waits for this one.
     */
    void runNextFlow()
        {
        logger.d(tag, "runNextFlow-begin");
        ControlFlow next = null;
        try
            {
            if (lock.tryLock() || lock.tryLock(3000, TimeUnit.MILLISECONDS))
                {
                // poll() rather than remove(): an empty or concurrently drained queue yields null.
                next = runningFlow = flowQueue.poll();
                if (next == null)
                    {
                    logger.d(tag, "mFlowQueue-isEmpty");
                    }
                }
            }
        catch (Exception e)
            {
            logger.e(e);
            }
        finally
            {
            if (lock.isHeldByCurrentThread()) lock.unlock();
            }
        // next is null when the queue was empty or the lock was not obtained; in the latter case
        // runningFlow keeps its old value.
        startFlow(next);
        logger.d(tag, "runNextFlow-end");
        }

    /**
     * Runs a claimed flow. If it throws, it is discarded and the following one is tried, so one
     * bad flow cannot stall the rest of the queue.
     */
    private void startFlow(ControlFlow flow)
        {
        if (flow == null)
            {
            return;
            }
        try
            {
            execFlow(flow);
            }
        catch (Exception e)
            {
            logger.e(e);
            // runNextFlow claims the following flow and overwrites runningFlow, which still refers
            // to the failed one.
            runNextFlow();
            }
        }

    /**
     * Declared with the concrete types. The getters create and replace these fields, and
     * destroyManagers reaches their managers through them.
     */
    private CommonControl commonControl;
    private PeqController peqControl;
    }
