/*
 * Drives PEQ commands over a host connection as chains of stages. Each public command takes
 * uiLock, fills the shared PeqData stage queue with PeqStage objects chosen by PeqRole, and calls
 * startPollStageQueue, which starts the first stage when none is running. The packet listener
 * passes each incoming frame to the current stage. When that stage completes it starts the next
 * queued stage, or, once the queue is empty, unlocks the host scheduler and reports success. A
 * response timer, armed through startRspTimer, covers the no-reply case with a retry or an abort.
 * Coefficients for every configured sampling rate come from the native PEQ library and, like the
 * UI and EQ-record byte blobs, are kept in PeqData for the save stages.
 */
package app.peq;

import app.ble.link.ConnectionConfig;
import app.bytes.HexUtils;
import app.host.HostConnection;
import app.host.HostPacketListener;
import app.host.HostStateListener;
import app.host.TxScheduler;
import app.peq.constant.SamplingRate;
import app.peq.model.EqRecord;
import app.peq.model.PeqBand;
import app.peq.model.PeqCoefBlock;
import app.peq.model.PeqData;
import app.peq.model.PeqBandSet;
import app.peq.model.PeqUiExtData;
import app.lorvevel.session.DefaultSession;
import app.peq.stage.FinalizeStage;
import app.peq.stage.FinishStage;
import app.peq.stage.LoadClientUiStage;
import app.peq.stage.LoadDeviceUiStage;
import app.peq.stage.NotifyHostStage;
import app.lorvevel.session.PeqStage;
import app.peq.stage.ReadClientUiStage;
import app.peq.stage.ReadDeviceUiStage;
import app.peq.stage.ReadGroupStage;
import app.peq.stage.ReadPeqStage;
import app.peq.stage.SaveDeviceCoefStage;
import app.peq.stage.SaveDeviceUiExtStage;
import app.peq.stage.SaveDeviceUiStage;
import app.peq.stage.SaveHostCoefStage;
import app.peq.stage.SaveHostStage;
import app.peq.stage.SaveHostUiExtStage;
import app.peq.stage.SaveHostUiStage;
import app.peq.stage.SaveStage;
import app.lorvevel.session.SessionBase;
import app.peq.stage.SetGroupIndexStage;
import app.peq.stage.StopStage;
import app.peq.stage.SyncStage;
import app.peq.stage.UpdateCoefStage;
import app.transport.AbstractTransport;

import com.lorvevel.libNativePeq.NativePeq;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class PeqManager
{
    /**
     * Maps each sampling-rate key to its rate in Hz, and generateCoefficients builds one
     * coefficient block per entry. initSamplingRates fills it with two entries, setSamplingRates
     * replaces it whole, and addSamplingRate caps it at four.
     */
    private Map<SamplingRate, Double> samplingRates;
    /**
     * Rebuilt on every generateCoefficients call and read afterwards by genSaveCoefPayload and by
     * the UpdateCoefStage queued with it, so it holds only the latest generation. Rates with no
     * enabled band have no entry.
     */
    private Map<SamplingRate, PeqCoefBlock> coefBlocks;
    LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * Command whose stages are running; stateTracker receives this value on success, failure and
     * exceptions, so each command entry point sets it before queueing stages. queueStop sets it to
     * null.
     */
    public PeqCommand currentCommand;
    StateTracker stateTracker = StateTracker.getInstance();
    /**
     * Both timer fields are only touched under timerLock; every start makes a fresh Timer, and
     * stopRspTimer cancels and nulls it.
     */
    private Timer rspTimer;
    private TimerTask rspTimeoutTask;

    /**
     * Delay in milliseconds before RspTimeoutTask fires; a value from setRspTimeout applies from
     * the next startRspTimer.
     */
    private int rspTimeoutMs = 2000;
    /**
     * When set, a stage error with no retry left aborts the whole command in the packet listener;
     * when clear, the errored stage is still judged by isCompleted. Disconnect handling does not
     * read it.
     */
    private boolean reopenFlag = false;

    /**
     * Shared singleton holding the stage queue, the current stage and the byte blobs the stages
     * use; nearly every method here reads or resets it.
     */
    public PeqData peqData;

    /**
     * Field initializers run before this body, so both listeners are non-null when registered. The
     * name "LorvevelPeqMgr" must match the one destroy unregisters.
     */
    public PeqManager(String address, HostConnection host, ConnectionConfig config)
    {
        // Sampling rates are set first because generateCoefficients iterates them; PeqData's
        // static state is initialised before its instance is fetched.
        initSamplingRates();
        PeqData.initStatic();
        peqData = PeqData.getInstance();

        this.host = host;
        // peqData is assigned before the listeners are registered, because the packet listener
        // dereferences it on every packet.
        this.host.addEventListener("LorvevelPeqMgr", stateListener);
        this.host.addDataListener("LorvevelPeqMgr", packetListener);
    }

    /**
     * Cancels the Timer and its pending task and clears both fields so the next startRspTimer
     * begins fresh. It tries the lock at once, then waits up to 3 s; if the lock is still held
     * elsewhere nothing is cancelled. timerLock is reentrant, so startRspTimer can call this while
     * already holding it.
     */
    private void stopRspTimer()
    {
        logger.d(TAG, "stopRspTimer()");

        try
        {
            if (timerLock.tryLock() || timerLock.tryLock(3000L, TimeUnit.MILLISECONDS))
            {
                if (rspTimer != null)
                {
                    rspTimer.cancel();
                    rspTimer = null;
                }
                if (rspTimeoutTask != null)
                {
                    rspTimeoutTask.cancel();
                    rspTimeoutTask = null;
                }
            }
        } catch (Exception e)
        {
            logger.e(e);
        } finally
        {
            // Unlocking only when this thread holds the lock avoids the
            // IllegalMonitorStateException a failed tryLock would otherwise cause here.
            if (timerLock.isHeldByCurrentThread()) timerLock.unlock();
        }
    }

    /**
     * Values stored in currentCommand and handed to stateTracker's success and failure reports.
     */
    public enum PeqCommand
    {
        RealTimeUpdate,
        SaveCoef,
        SaveUiData,
        LoadUiData,
        GetPEQGroupNum,
        GetPEQGroupIdx,
        SetPEQGroupIdx,

        UpdateAndSave,
        ResetPEQSetting,
        ReplacePEQSetting,
        ReadUiExtData,
        UpdateUiExtData,
        GetEqSetting,
        CheckLDAC,
    }

    /**
     * Serialises command setup, packet handling and timeout handling on the shared stage state.
     * Every entry point calls startPollStageQueue while holding it, and that method takes it
     * again, which succeeds at once because the lock is reentrant.
     */
    ReentrantLock uiLock = new ReentrantLock();

    /**
     * For each sampling rate, loads the enabled bands into the native library, generates
     * coefficients, applies the setting's rescale and stores the bytes as a PeqCoefBlock in a new
     * coefBlocks map. Returns false as soon as generateCofe gives a nonzero code, leaving
     * coefBlocks with only the rates already done. Otherwise it returns true, even when no band is
     * enabled, in which case coefBlocks ends empty.
     */
    private boolean generateCoefficients(PeqBandSet peqSetting)
    {
        coefBlocks = new HashMap<SamplingRate, PeqCoefBlock>();
        boolean result = true;

        for (SamplingRate sr : samplingRates.keySet())
        {
            List<PeqBand> bands = peqSetting.getBands();
            // Disabled bands are filtered out so the count given to setParam matches the point
            // indices. For example, five bands with the second and fourth disabled give a count of
            // 3 and points 0, 1 and 2.
            List<PeqBand> enableBand = new ArrayList<>();
            for(PeqBand band : bands){
                if(band.isEnabled())
                    enableBand.add(band);
            }
            // Generate C/C++ coefficients.
            int doublePrecision = 0;
            int highPass = 0;
            // setParam is issued per rate with that rate's value in Hz, ahead of the band points
            // and the generation calls for the same rate.
            NativePeq.setParam(
                    doublePrecision,
                    samplingRates.get(sr),
                    enableBand.size(),
                    1,
                    highPass,
                    0);
            int index = 0;
            // For each PEQ point.
            for (PeqBand band : enableBand)
            {
                if (band.isEnabled())
                {
                    double freq = band.getFrequency();
                    double gain = band.getGainValue();
                    double bandwidth = band.getBandwidth();
                    logger.d(TAG, "setPeqPoint freq: " + freq);
                    logger.d(TAG, "setPeqPoint gain: " + gain);
                    logger.d(TAG, "setPeqPoint bw: " + bandwidth);

                    NativePeq.setPeqPoint(
                            doublePrecision,
                            index,
                            freq,
                            gain,
                            bandwidth);
                    // index advances only for points actually sent, so it ends equal to the
                    // enabled-band count.
                    index++;
                }
            }

            // With no enabled band nothing is generated and no block is stored for this rate.
            if (index > 0)
            {
                logger.d(TAG, "sampling rate: " + sr.toString());

                int returnCode = NativePeq.generateCofe(doublePrecision);

                logger.d(TAG, "generateCofe returnCode: " + returnCode);

                // A failed generation skips every remaining rate, and updateAndSave then reports
                // the command as failed.
                if (returnCode != 0)
                {
                    return false;
                }

                // The rescale is applied after generation; the return code of changeRescaleCofe is
                // only logged, never checked.
                double rescale = peqSetting.getRescaleValue();
                // Save the rescale to the C/C++ coefficients.
                returnCode = NativePeq.changeRescaleCofe(doublePrecision, rescale);

                logger.d(TAG, "changeRescaleCofe returnCode: " + returnCode);

                // Get the coefficient count.
                short coefCount = (short) NativePeq.getCofeCount(doublePrecision);

                logger.d(TAG, "getCofeCount: " + coefCount);

                // Get the coefficients.
                short[] coefShorts = NativePeq.getCofeParam(doublePrecision);

                logger.d(TAG, "getCofeParam(shorts): " + HexUtils.shortsToString(coefShorts));

                // The 16-bit coefficients are flattened into bytes by HexUtils.shortsToBytes. The
                // block keeps the rate value, the count from getCofeCount and these bytes.
                byte[] coefBytes = HexUtils.shortsToBytes(coefShorts);

                logger.d(TAG, "getCofeParam(bytes): " + HexUtils.toHexString(coefBytes));
                PeqCoefBlock coefBlock = new PeqCoefBlock(sr.getSampleRateValue(), coefCount, coefBytes);
                coefBlocks.put(sr, coefBlock);
            }
        }

        return result;
    }

    /**
     * Builds the save-coefficients payload: a 2-byte block count from HexUtils.shortToBytes, two
     * reserved zero bytes, then each block's bytes back to back. Two blocks of 40 bytes each give
     * 2 + 2 + 80 = 84 bytes. It reads coefBlocks, so it only has content after
     * generateCoefficients.
     */
    private byte[] genSaveCoefPayload()
    {
        List<Byte> payloadList = new ArrayList<Byte>();
        byte[] peqCount = HexUtils.shortToBytes((short) coefBlocks.size());
        byte[] reserved = new byte[]{0, 0};

        for (byte b : peqCount)
        {
            payloadList.add(b);
        }

        for (byte b : reserved)
        {
            payloadList.add(b);
        }

        // Blocks follow the HashMap's iteration order, which is not tied to the order of
        // samplingRates.
        for (PeqCoefBlock coefBlock : coefBlocks.values())
        {
            byte[] trimmedBytes = coefBlock.getBytes();

            for (byte b : trimmedBytes)
            {
                payloadList.add(b);
            }
        }

        byte[] payloadBytes = new byte[payloadList.size()];

        for (int i = 0; i < payloadList.size(); i++)
        {
            payloadBytes[i] = payloadList.get(i);
        }

        logger.d(TAG, "genSaveCoefPayload payload: " + HexUtils.toHexString(payloadBytes));

        return payloadBytes;
    }

    /**
     * Copies the setting's UI bytes into a new array with the same content and logs them in hex;
     * queueSaveUiDataFlow stores the result in PeqData.
     */
    private byte []genSaveUiDataPayload(PeqBandSet PeqSetting){
        List<Byte> payloadList = new ArrayList<Byte>();

        byte[] uiDataBytes = PeqSetting.getUiBytes();

        for (byte b : uiDataBytes)
        {
            payloadList.add(b);
        }

        byte[] payloadBytes = new byte[payloadList.size()];

        for (int i = 0; i < payloadList.size(); i++)
        {
            payloadBytes[i] = payloadList.get(i);
        }

        logger.d(TAG, "genSaveUiDataPayload payload: " + HexUtils.toHexString(payloadBytes));

        return payloadBytes;
    }

    /**
     * Same copy-and-log step for the UI extension bytes, whose result queueSaveUiDataFlowExt
     * stores in PeqData.
     */
    private byte []genSaveUiExtDataPayload(PeqUiExtData uiExtData){
        List<Byte> payloadList = new ArrayList<Byte>();

        byte[] uiExtBytes = uiExtData.getBytes();

        for (byte b : uiExtBytes)
        {
            payloadList.add(b);
        }

        byte[] payloadBytes = new byte[payloadList.size()];

        for (int i = 0; i < payloadList.size(); i++)
        {
            payloadBytes[i] = payloadList.get(i);
        }

        logger.d(TAG, "genSaveUiExtDataPayload payload: " + HexUtils.toHexString(payloadBytes));

        return payloadBytes;
    }

    /**
     * Guards rspTimer and rspTimeoutTask and is independent of uiLock. RspTimeoutTask takes uiLock
     * first and then this lock through stopRspTimer.
     */
    ReentrantLock timerLock = new ReentrantLock();
    /**
     * Runs on the Timer's own thread when no response arrived within rspTimeoutMs. Under uiLock it
     * stops the timer and lets the current stage retry if it can. Otherwise it drops the command:
     * it nulls the stage, clears PeqData, unlocks the scheduler and reports the timeout with the
     * stage's simple name.
     */
    class RspTimeoutTask extends TimerTask
    {
        @Override
        public void run()
        {
            logger.d(TAG, "RspTimeoutTask()");
            try
            {
                // Waits up to 5 s for uiLock; if a packet or command still holds it, this timeout
                // is dropped with nothing reported.
                if (!uiLock.tryLock() && !uiLock.tryLock(5000L, TimeUnit.MILLISECONDS))
                {
                    return;
                }

                // Cancelling the Timer from inside its own task ends that Timer after this run,
                // and the fields are cleared for the next start.
                stopRspTimer();

                // A timeout with no active stage only releases the host scheduler.
                if (peqData.currentStage == null)
                {
                    host.unlockScheduler("LorvevelPEQ");
                    return;
                }

                // A true from doRetry keeps the command running, and nothing is reported.
                if (peqData.currentStage.doRetry())
                {
                    return;
                }

                String stageName = peqData.currentStage.getSimpleName();
                logger.d(TAG, stageName + ": RspTimeoutTask");
                currentCommand = null;
                peqData.currentStage = null;
                peqData.clear();
                host.unlockScheduler("LorvevelPEQ");
                // stageName is captured before currentStage is nulled, because the report needs
                // it.
                stateTracker.reportTimeout(stageName);
            }
            catch (Exception e)
            {
                logger.e(e);
            }
            finally
            {
                if (uiLock.isHeldByCurrentThread()) uiLock.unlock();
            }
        }
    }

    /**
     * Handles every packet from the host under uiLock by routing it to the current stage. Returns
     * false only when no stage exists or the stage is not waiting for a response. Otherwise it
     * returns true, including when uiLock could not be taken within 5 s and the packet went
     * unhandled.
     */
    private HostPacketListener packetListener = new HostPacketListener()
    {
        @Override
        public boolean onHostPacketReceived(byte[] packet){
            logger.d(TAG, "onHostPacketReceived");
            try
            {
                if (!uiLock.tryLock() && !uiLock.tryLock(5000L, TimeUnit.MILLISECONDS))
                {
                    return true;
                }

                // The event ID is little-endian in bytes 4..5, with byte 5 as the high byte. The
                // frame type is at index 1. A packet shorter than 6 bytes throws, and the catch
                // reports the current command as failed.
                int eventID = HexUtils.bytesToIntBE(packet[5], packet[4]);
                byte frameType = packet[1];

                if (peqData.currentStage == null)
                {
                    logger.d(TAG, "gMgrPeqData.mCurrentStage == null");

                    return false;
                }

                // Only a stage that is waiting for a response gets the packet; after
                // handleResponse, the stage's error and completion state are checked.
                if (peqData.currentStage.isWaitingResp())
                {
                    peqData.currentStage.handleResponse(eventID, packet, frameType);

                    if (peqData.currentStage.hasError())
                    {
                        // The response timer is stopped on any error, whether the stage then
                        // retries or the command is aborted.
                        stopRspTimer();

                        // When no retry remains, the command is aborted, with its queued stages,
                        // only if reopenFlag is set. Otherwise the errored stage falls through to the
                        // completion check below.
                        if (peqData.currentStage.doRetry())
                        {
                            // A true from doRetry keeps this stage current, and the packet counts
                            // as handled.
                            return true;
                        }
                        else if (reopenFlag)
                        {
                            logger.e(TAG, "gMgrPeqData.mCurrentStage(" + peqData.currentStage.getClass().getSimpleName() + ") isError!");
                            // The abort path nulls the stage and calls peqData.clear() before
                            // unlocking the scheduler and reporting currentCommand as failed.
                            peqData.currentStage = null;
                            peqData.clear();
                            logger.d(TAG, "unlockScheduler()");
                            host.unlockScheduler("LorvevelPEQ");
                            stateTracker.commandFailed(currentCommand);
                            return true;
                        }
                    }

                    if (peqData.currentStage.isCompleted())
                    {
                        stopRspTimer();
                        // On completion the next queued stage is taken and started. An empty queue
                        // ends the command: the scheduler is released and currentCommand is
                        // reported as succeeded.
                        peqData.currentStage = getStageQueue().poll();

                        if (peqData.currentStage != null)
                        {
                            peqData.currentStage.start();
                        }
                        else
                        {
                            logger.d(TAG, "unlockScheduler()");
                            host.unlockScheduler("LorvevelPEQ");
                            stateTracker.commandSucceeded(currentCommand);
                        }
                    }
                    // A waiting stage that has neither completed nor been aborted still returns
                    // true, so the packet counts as handled while the stage keeps waiting.
                    return true;
                }
                else
                {
                    logger.d(TAG, "mIsWaitingResp == false");

                    return false;
                }
            } catch (Exception e)
            {
                // Exceptions report currentCommand as failed but leave currentStage and the queue
                // as they are, and no scheduler unlock happens here.
                logger.e(e);
                stateTracker.commandFailed(currentCommand);
                return true;
            }
            finally
            {
                if (uiLock.isHeldByCurrentThread()) uiLock.unlock();
            }
        }

        @Override
        public void onHostScheduleTimeout(TxScheduler.TxData packet)
        {

        }
    };

    /**
     * Connection set once in the constructor; both listeners are registered on it, and the
     * scheduler is unlocked on it whenever a command ends or is dropped.
     */
    HostConnection host;
    /**
     * Reacts to connection lifecycle events; only initialisation and disconnection do anything.
     */
    private HostStateListener stateListener = new HostStateListener()
    {
        @Override
        public void onHostWaitingConnectable()
        {
        }

        @Override
        public void onHostInitialized() {
            // Selects the H4 frame format for the parser once the host is initialised.
            host.setParserType(AbstractTransport.FrameFormat.H4);
        }

        @Override
        public void onHostConnected()
        {

        }

        @Override
        public void onHostDisconnected()
        {
            logger.d(TAG, "onHostDisconnected reopen flag: " + host.isEnabled());
            // Reopening depends on host.isEnabled(), not on this class's reopenFlag.
            if (host.isEnabled())
            {
                host.reopen();
            }
        }

        @Override
        public void onHostError(int errorCode)
        {
        }
    };

    public HostConnection getHost()
    {
        return host;
    }

    public byte getPeqStatus()
    {
        return peqData.peqStatus;
    }

    /**
     * Parses the EQ-record list bytes from PeqData into EqRecord entries, stores them with
     * setRecordList and returns how many records are not custom. Layout: a little-endian 2-byte
     * count, then per record a little-endian length word L, two further bytes, a little-endian
     * 2-byte offset and the rest, L*4+2 bytes in all. Null or 1-byte input returns 0 and leaves
     * the stored list as it was.
     */
    public int parseEqRecordList()
    {
        byte[] value = peqData.getRecordListBytes();

        if(value == null || value.length < 2){
            return 0;
        }
        int NonCustomCount = 0;
        LinkedList<EqRecord> eqRecordList = new LinkedList<EqRecord>();
        int idx = 0;
        // bytesToIntBE takes the high byte first, so passing value[1] and then value[0] reads the
        // count little-endian: bytes 02 00 give 2.
        int EQNO = HexUtils.bytesToIntBE(value[idx + 1], value[idx]);
        int EQLen=0;
        int catID=0;

        byte[] offsetbuffer;
        idx = idx + 2;
        for(int i=0 ; i < EQNO ; i++) {
            // Stops at the first record whose offset bytes would run past the end; records parsed
            // so far are still stored and counted.
            if (idx + 5 >= value.length) {
                logger.d(TAG, "record list truncated at record " + i);
                break;
            }
            EqRecord eqRecord = new EqRecord();
            EQLen = HexUtils.bytesToIntBE(value[idx + 1], value[idx]);
            idx = idx + 4;
            // The two offset bytes are swapped into big-endian order for the hex comparison, so
            // stored 7D F2 becomes F27D.
            offsetbuffer = new byte[]{(value[idx + 1]), value[idx]};
            String offsetName = HexUtils.toHexCompact(offsetbuffer);

            // offsets F27C~F27F mark custom EQ records
            if( offsetName.equals("F27C") || offsetName.equals("F27D") || offsetName.equals("F27E") || offsetName.equals("F27F") ) {
                // Custom records get uiIndex 0..3 and categoryId 101..104, so F27D gives uiIndex 1
                // and categoryId 102.
                eqRecord.uiIndex = HexUtils.bytesToIntBE(offsetbuffer[0], offsetbuffer[1]) - 0xF27C;
                catID= HexUtils.bytesToIntBE(offsetbuffer[0], offsetbuffer[1])-0xF27C+101;
            } else {
                NonCustomCount++;
                eqRecord.uiIndex = 0;
                // A non-custom record's categoryId is its 1-based position in the list, e.g. 3
                // when two records precede it.
                catID= eqRecordList.size()+1;
            }
            eqRecord.categoryId = catID;
            // idx sits at the offset, 4 past the record start, so adding L*4-2 lands on the next
            // record; L = 3 moves the start 14 bytes on.
            idx = idx + EQLen * 4 - 2;

            eqRecordList.add(eqRecord);
            logger.d(TAG, "eqRecordList add record.catID=" + eqRecord.categoryId);
        }
        // The whole stored list is replaced, even when parsing stopped early.
        peqData.setRecordList(eqRecordList);
        return NonCustomCount;
    }
    /**
     * All stage chains go into PeqData's shared queue, which startPollStageQueue and the packet
     * listener drain one stage at a time.
     */
    Queue<PeqStage> getStageQueue()
    {
        return peqData.stageQueue;
    }

    /**
     * Resets the map to the two defaults, 44.1 kHz and 48 kHz, discarding any map given to
     * setSamplingRates. A Hashtable rejects null keys and values.
     */
    public void initSamplingRates()
    {
        samplingRates = new Hashtable<SamplingRate, Double>();
        samplingRates.put(SamplingRate.R441, 44100.0);
        samplingRates.put(SamplingRate.R48, 48000.0);
    }

    /**
     * Queues a group read, a PEQ read and FinishStage under GetEqSetting. It does not clear
     * PeqData first, and if uiLock is not obtained within 5 s nothing is queued or reported.
     */
    public void getEqSettingFlow()
    {
        logger.d(TAG, "updateGroupFlow");

        try
        {
            if (uiLock.tryLock() || uiLock.tryLock(5000L, TimeUnit.MILLISECONDS))
            {
                currentCommand = PeqCommand.GetEqSetting;
                getStageQueue().offer(new ReadGroupStage(this));
                getStageQueue().offer(new ReadPeqStage(this));
                getStageQueue().offer(new FinishStage(this));
                startPollStageQueue();
            }
        }
        catch (Exception e)
        {
            logger.e(e);
        }
        finally
        {
            if (uiLock.isHeldByCurrentThread()) uiLock.unlock();
        }
    }

    /**
     * Queues SavePeqPath saves for the chosen role, then a SetGroupIndexStage for groupIndex.
     * Returns true once the stages are queued. Returns false when uiLock is not obtained within 5
     * s or an exception occurs; an exception also reports failure.
     */
    public boolean	replacePeqSetting(PeqRole role, byte groupIndex)
    {
        boolean result = false;

        try
        {
            if (uiLock.tryLock() || uiLock.tryLock(5000L, TimeUnit.MILLISECONDS))
            {
                peqData.clear();
                currentCommand = PeqCommand.ReplacePEQSetting;

                // For DUAL both branches run, the SaveStage/SessionBase pair ahead of SyncStage,
                // SaveHostStage and DefaultSession.
                if(role != PeqRole.CLIENT) {
                    getStageQueue().offer(new SaveStage(this, SaveStage.SaveTarget.SavePeqPath));
                    getStageQueue().offer(new SessionBase(this));
                }
                if(role != PeqRole.AGENT) {
                    getStageQueue().offer(new SyncStage(this));
                    getStageQueue().offer(new SaveHostStage(this, SaveStage.SaveTarget.SavePeqPath));
                    getStageQueue().offer(new DefaultSession(this));
                }
                getStageQueue().offer(new SetGroupIndexStage(this, groupIndex));
                startPollStageQueue();
                result = true;
            }
        }
        catch (Exception e)
        {
            logger.e(e);
            stateTracker.commandFailed(currentCommand);
        }
        finally
        {
            if (uiLock.isHeldByCurrentThread()) uiLock.unlock();
        }

        return result;
    }

    /**
     * Moves one EQ record onto another's position in both the record list and its byte form, then
     * saves the result on both sides through replacePeqSetting. idx1 is resolved through
     * peqData.findRecordIndex while idx2 is used directly, and both are then treated as 1-based.
     * Returns false on malformed bytes or an out-of-range position, and true once the edit is
     * handed on, whatever replacePeqSetting returns.
     */
    public boolean swapPeqGroups(int idx1, int idx2)
    {
        try{
            byte[] originValue = peqData.getRecordListBytes();

            if(originValue == null || originValue.length < 2){
                return false;
            }
            LinkedList<byte[]> swapList = new LinkedList<>();

            int EQlen = 0;
            int EQNo = HexUtils.bytesToIntBE(originValue[1], originValue[0]);
            int headerPos = 2;
            int lastPos = headerPos;

            // Cuts the bytes into one slice per record, each L*4+2 bytes as in parseEqRecordList.
            // lastPos equals headerPos at the top of every pass, so addBytes always equals EQlen.
            for (int i=0; i < EQNo; i++)
            {
                if (headerPos + 1 >= originValue.length)
                {
                    return false;
                }
                EQlen = (HexUtils.bytesToIntBE(originValue[headerPos + 1], originValue[headerPos])) * 4 + 2;
                if (headerPos + EQlen > originValue.length)
                {
                    return false;
                }
                int addBytes = headerPos - lastPos + EQlen;
                headerPos += EQlen;
                byte[] EQBytes = new byte[addBytes];
                System.arraycopy(originValue, lastPos, EQBytes, 0, addBytes);
                lastPos = headerPos;
                swapList.add(EQBytes);
            }

            int targetIdx1 = peqData.findRecordIndex(idx1) - 1;
            int targetIdx2 = idx2 - 1;

            LinkedList<EqRecord> eqRecordList = peqData.getRecordList();

            // Both positions must exist in the stored record list and among the parsed slices.
            if (targetIdx1 < 0 || targetIdx2 < 0
                    || targetIdx1 >= eqRecordList.size() || targetIdx2 >= eqRecordList.size()
                    || targetIdx1 >= swapList.size() || targetIdx2 >= swapList.size())
            {
                return false;
            }

            // The record at targetIdx1 overwrites the one at targetIdx2, then its old slot is
            // removed, so the list shrinks by one. With [A,B,C,D], positions 0 and 2 give
            // [A,B,A,D] and then [B,A,D]. Equal positions just drop that record.
            eqRecordList.set(targetIdx2, eqRecordList.get(targetIdx1)); //index2 EqRecord will be replaced
            swapList.set(targetIdx2, swapList.get(targetIdx1)); //index2 record bytes will be replaced

            eqRecordList.remove(targetIdx1); //remove the original index1 EQrecord

            swapList.remove(targetIdx1); //remove the original bytes of index1 EQrecord

            //renew header data
            headerPos = 2;
            EQlen = 0;

            int newLength = 2;

            Iterator<byte[]> it = swapList.iterator();

            while(it.hasNext()){
                byte[] transferbytes = it.next();
                newLength = newLength + transferbytes.length;
            }
            byte[] EQDataTransfer = new byte[newLength];

            // Only byte 0 of the header is written and byte 1 stays zero. The count therefore
            // keeps the little-endian layout parseEqRecordList reads, for up to 255 records.
            EQDataTransfer[0] = (byte)swapList.size();

            Iterator<byte[]> it2 = swapList.iterator();

            while(it2.hasNext()){
                byte[] transferbytes = it2.next();
                System.arraycopy(transferbytes, 0, EQDataTransfer, headerPos, transferbytes.length);
                headerPos += transferbytes.length;
            }

            // The group index passed on below allows for the shift caused by the removal. In the
            // [B,A,D] example, idx2 = 3 becomes 2, because A now sits at 1-based position 2. A
            // record moved to an earlier slot keeps idx2.
            peqData.setRecordList(eqRecordList);
            peqData.setRecordBytes(EQDataTransfer);

            // The edited list is saved on both device and host, then the moved record is selected
            // where it now stands.
            replacePeqSetting(PeqRole.DUAL, (byte)(targetIdx1 < targetIdx2 ? idx2 - 1 : idx2));
            return true;
        }
        catch(Exception e)
        {
            // Exceptions report whatever command is current as failed; uiLock is not held here,
            // only inside replacePeqSetting.
            logger.e(e);
            stateTracker.commandFailed(currentCommand);
            return false;
        }
    }
    // index 1~4
    public boolean resetPeqSetting(int index, PeqRole role)
    {
        // Restores one EQ record, chosen by 1-based index, from the raw setting bytes into the
        // current record list and bytes, and commits them. It then queues the PEQ-path saves for
        // role, a re-read and the selection of that index. On a uiLock timeout, malformed bytes or
        // an out-of-range index it returns false. In those early returns after the lock,
        // currentCommand is already set and peqData.clear() has run, but nothing is queued and no
        // failure is reported.
        boolean result = false;

        try
        {
            if (uiLock.tryLock() || uiLock.tryLock(5000L, TimeUnit.MILLISECONDS))
            {
                currentCommand = PeqCommand.ResetPEQSetting;
                if (getStageQueue() != null)
                {
                    peqData.clear();
                }
                // Raw setting bytes share the record layout of parseEqRecordList; each entry's
                // EqRecord and byte slice are both kept.
                byte[] recordValue = peqData.getRawSettingBytes();

                if(recordValue == null || recordValue.length < 2){
                    return false;
                }

                LinkedList<EqRecord> EqRecordList = new LinkedList<>();
                LinkedList<byte[]> EqRecordBytesList = new LinkedList<>();
                LinkedList<byte[]> preRecordBytesList = new LinkedList<>();

                int EQlen = 0;
                int EQNo = HexUtils.bytesToIntBE(recordValue[1], recordValue[0]);
                byte[] offsetbuffer;
                int headerPos = 2;
                int lastPos = headerPos;
                int catID = 0;

                for (int i=0; i < EQNo; i++)
                {
                    // Requires the offset bytes at start+4 and start+5 to exist, and then the full
                    // L*4+2 bytes of the record.
                    if (headerPos + 5 >= recordValue.length)
                    {
                        return false;
                    }
                    EqRecord eqRecord = new EqRecord();
                    EQlen = (HexUtils.bytesToIntBE(recordValue[headerPos + 1], recordValue[headerPos])) * 4 + 2;
                    if (headerPos + EQlen > recordValue.length)
                    {
                        return false;
                    }
                    // headerPos moves to the offset, then on by EQlen-4 to the record's end, so
                    // each slice is exactly EQlen bytes.
                    headerPos+= 4;
                    offsetbuffer = new byte[]{ (recordValue[headerPos + 1]) , recordValue[headerPos]};
                    String offsetName = HexUtils.toHexCompact(offsetbuffer);

                    // Same category rule as parseEqRecordList: F27C..F27F give uiIndex 0..3 and
                    // categoryId 101..104, and other records take their 1-based position.
                    if(offsetName.equals("F27C") || offsetName.equals("F27D") || offsetName.equals("F27E") || offsetName.equals("F27F")){
                        eqRecord.uiIndex = HexUtils.bytesToIntBE(offsetbuffer[0], offsetbuffer[1])-0xF27C;
                        catID= HexUtils.bytesToIntBE(offsetbuffer[0], offsetbuffer[1])-0xF27C+101;
                    }else{
                        eqRecord.uiIndex = 0;
                        catID= EqRecordList.size()+1;
                    }
                    eqRecord.categoryId = catID;

                    headerPos += EQlen - 4;
                    int addBytes = headerPos - lastPos;
                    byte[] EQBytes = new byte[addBytes];

                    System.arraycopy(recordValue, lastPos, EQBytes, 0, addBytes);
                    EqRecordList.add(eqRecord);
                    EqRecordBytesList.add(EQBytes);
                    lastPos = headerPos;
                }

                // get actual header restore payload
                recordValue = peqData.getRecordListBytes();
                if(recordValue == null || recordValue.length < 2){
                    return false;
                }
                // parse it
                EQlen = 0;
                EQNo = HexUtils.bytesToIntBE(recordValue[1], recordValue[0]);
                headerPos = 2;
                lastPos = headerPos;

                // The current bytes are sliced the same way, without building records, so that one
                // slice can be exchanged.
                for (int i=0; i < EQNo; i++)
                {

                    if (headerPos + 1 >= recordValue.length)
                    {
                        return false;
                    }
                    EQlen = (HexUtils.bytesToIntBE(recordValue[headerPos + 1], recordValue[headerPos])) * 4 + 2;
                    if (headerPos + EQlen > recordValue.length)
                    {
                        return false;
                    }
                    headerPos += EQlen;
                    int addBytes = headerPos - lastPos;
                    byte[] EQBytes = new byte[addBytes];
                    System.arraycopy(recordValue, lastPos, EQBytes, 0, addBytes);
                    lastPos = headerPos;
                    preRecordBytesList.add(EQBytes);
                }
                // index is 1-based. Index 2 replaces slot 1, both in the stored record list and
                // among the current slices, with the raw entry at slot 1.
                int targetIdx = index - 1;
                LinkedList<EqRecord> storedList = peqData.getRecordList();
                if (targetIdx < 0 || targetIdx >= EqRecordList.size()
                        || targetIdx >= storedList.size() || targetIdx >= preRecordBytesList.size())
                {
                    return false;
                }
                storedList.set(targetIdx, EqRecordList.get(targetIdx));
                peqData.setRecordList(storedList);

                preRecordBytesList.set(targetIdx, EqRecordBytesList.get((targetIdx)));

                headerPos = 2;
                EQlen = 0;

                int newLength = 2;

                Iterator<byte[]> it = preRecordBytesList.iterator();
                while(it.hasNext()){

                    byte[] transferbytes = it.next();
                    newLength += transferbytes.length;
                }

                byte[] EQDataTransfer = new byte[newLength];

                // The header is rebuilt as in swapPeqGroups, with the count in byte 0 and byte 1
                // left zero.
                EQDataTransfer[0] = (byte)preRecordBytesList.size();

                Iterator<byte[]> it2 = preRecordBytesList.iterator();
                while(it2.hasNext()){

                    byte[] transferbytes = it2.next();
                    System.arraycopy(transferbytes, 0, EQDataTransfer, headerPos, transferbytes.length);
                    headerPos += transferbytes.length;

                }

                peqData.setRecordBytes(EQDataTransfer);

                peqData.commitRecords();

                if(role != PeqRole.CLIENT) {
                    getStageQueue().offer(new SaveStage(this, SaveStage.SaveTarget.SavePeqPath));
                    getStageQueue().offer(new SessionBase(this));
                }
                if(role != PeqRole.AGENT) {
                    getStageQueue().offer(new SyncStage(this));
                    getStageQueue().offer(new SaveHostStage(this, SaveStage.SaveTarget.SavePeqPath));
                    getStageQueue().offer(new DefaultSession(this));
                }
                // After the saves, the group and PEQ data are read back and the restored index is
                // selected; index is passed unchanged, cast to a byte.
                getStageQueue().offer(new ReadGroupStage(this));
                getStageQueue().offer(new ReadPeqStage(this));
                getStageQueue().offer(new SetGroupIndexStage(this,(byte)index));
                startPollStageQueue();
                result = true;
            }

        }
        catch (Exception e)
        {
            logger.e(e);
            stateTracker.commandFailed(currentCommand);
        }
        finally
        {
            if (uiLock.isHeldByCurrentThread()) uiLock.unlock();
        }

        return result;
    }

    /**
     * Only logs the value; nothing is stored or sent.
     */
    public void setPeqGroupNum(int peqNum){
        logger.d(TAG, "setPEQGrpNum: "+ peqNum);
    }

    /**
     * Clears PeqData and queues a group selection followed by FinishStage; nothing happens if
     * uiLock is not obtained within 5 s.
     */
    public void setPeqGroupIndex(byte groupIndex)
    {
        try
        {
            if (uiLock.tryLock() || uiLock.tryLock(5000L, TimeUnit.MILLISECONDS))
            {
                currentCommand = PeqCommand.SetPEQGroupIdx;
                peqData.clear();
                getStageQueue().offer(new SetGroupIndexStage(this, groupIndex));
                getStageQueue().offer(new FinishStage(this));
                startPollStageQueue();
            }
        }
        catch (Exception e)
        {
            logger.e(e);
        }
        finally
        {
            if (uiLock.isHeldByCurrentThread()) uiLock.unlock();
        }
    }


    /**
     * Generates the PEQ coefficients and queues the update stages.
     * @param targetIndex PEQ index, 0~3
     * @param uiExtData saved only when not null
     * @param addedEQ if true, UI data and coefficients are also saved and the group is re-read
     */
    public boolean updateAndSave(int targetIndex, PeqBandSet peqSetting, PeqUiExtData uiExtData, PeqRole role,
                              boolean addedEQ, byte groupIndex)
    {
        boolean result = false;

        // A targetIndex outside 0..3 is rejected with a log line only; false is returned and no
        // failure is reported.
        if(targetIndex >=0 && targetIndex <=3) {
            try {
                if (!uiLock.tryLock() && !uiLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                    return result;
                }

                currentCommand = PeqCommand.UpdateAndSave;

                // Coefficients are generated before PeqData is cleared, so a generation failure
                // reports the command as failed without clearing PeqData.
                if (generateCoefficients(peqSetting)) {
                    peqData.clear();
                    // UpdateCoefStage is handed the coefBlocks map itself. It always runs first,
                    // and without addedEQ it is the only stage queued.
                    getStageQueue().offer(new UpdateCoefStage(this, coefBlocks));
                    // targetIndex serves as the PEQ index for the UI save, the NV offset for the
                    // extension save and the group index for the coefficient save.
                    if(addedEQ) {
                        // save ui data to device and host
                        queueSaveUiDataFlow(targetIndex, peqSetting, role);

                        // save ui ext data to device and host
                        if(uiExtData != null)
                            queueSaveUiDataFlowExt(targetIndex, uiExtData, role);

                        // save coef to host and device
                        queueSaveCoef(targetIndex, role);

                        // queueSaveCoef already queued a group and PEQ read ahead of its saves;
                        // these read again after all saves, before groupIndex is selected.
                        getStageQueue().offer(new ReadGroupStage(this));
                        getStageQueue().offer(new ReadPeqStage(this));
                        getStageQueue().offer(new SetGroupIndexStage(this, groupIndex));
                        getStageQueue().offer(new FinishStage(this));
                    }
                    startPollStageQueue();
                    result = true;
                } else {
                    logger.d(TAG, "failed to generate PEQ coef");
                    stateTracker.commandFailed(currentCommand);
                }
            } catch (Exception e) {
                logger.e(e);
                stateTracker.commandFailed(currentCommand);
            } finally {
                if (uiLock.isHeldByCurrentThread()) uiLock.unlock();
            }
        }else{
            logger.d(TAG, "peqIndex should be 0~3");
        }

        return result;
    }

    /**
     * Stores the group index and the coefficient payload in PeqData, then queues reads and the
     * coefficient, PEQ-path and audio-path saves for role. genSaveCoefPayload reads coefBlocks, so
     * generateCoefficients must have run first. AGENT queues 8 stages, CLIENT 9 and DUAL 15, each
     * host step ahead of the matching device step.
     */
    void queueSaveCoef(int groupIndex, PeqRole role)
    {
        peqData.setGroupIndex(groupIndex);
        peqData.coefPayload = genSaveCoefPayload();

        getStageQueue().offer(new ReadGroupStage(this));
        getStageQueue().offer(new ReadPeqStage(this));
        if(role != PeqRole.AGENT) {
            // save coef to host
            getStageQueue().offer(new SyncStage(this));
            getStageQueue().offer(new SaveHostStage(this, SaveStage.SaveTarget.SaveCoef));
            getStageQueue().offer(new SaveHostCoefStage(this));
        }
        if(role != PeqRole.CLIENT) {
            // save coef to device
            getStageQueue().offer(new SaveStage(this, SaveStage.SaveTarget.SaveCoef));
            getStageQueue().offer(new SaveDeviceCoefStage(this));
        }
        if(role != PeqRole.AGENT) {
            // save eqrecord to host
            getStageQueue().offer(new SaveHostStage(this, SaveStage.SaveTarget.SavePeqPath));
            getStageQueue().offer(new DefaultSession(this));
            // save audio path to host
            getStageQueue().offer(new SaveHostStage(this, SaveStage.SaveTarget.SaveAudioPath));
        }
        if(role != PeqRole.CLIENT) {
            getStageQueue().offer(new SaveStage(this, SaveStage.SaveTarget.SavePeqPath));
            getStageQueue().offer(new SessionBase(this));

            // save audio path to device.
            getStageQueue().offer(new SaveStage(this, SaveStage.SaveTarget.SaveAudioPath));
        }
        // NotifyHostStage is queued for roles other than AGENT and FinalizeStage for roles other
        // than CLIENT, so DUAL ends with both, in that order.
        if(role != PeqRole.AGENT) {
            getStageQueue().offer(new NotifyHostStage(this));
        }
        if(role != PeqRole.CLIENT) {
            getStageQueue().offer(new FinalizeStage(this));
        }
    }

    /**
     * Stores the NV offset and the extension payload in PeqData, then queues the SyncStage,
     * SaveHostStage and SaveHostUiExtStage chain and the SaveStage and SaveDeviceUiExtStage chain,
     * as role allows.
     */
    void queueSaveUiDataFlowExt(int peqNvOffset, PeqUiExtData uiExtData, PeqRole role)
    {
        peqData.setNvOffset(peqNvOffset);
        byte []uiExtDataPayload = genSaveUiExtDataPayload(uiExtData);
        peqData.setUiExtDataBytes(uiExtDataPayload);
        // save ui ext data to host and device
        if(role != PeqRole.AGENT) {
            // save data to host.
            getStageQueue().offer(new SyncStage(this));
            getStageQueue().offer(new SaveHostStage(this, SaveStage.SaveTarget.SaveUiData));
            getStageQueue().offer(new SaveHostUiExtStage(this));
        }
        if(role != PeqRole.CLIENT) {
            // save data to device.
            getStageQueue().offer(new SaveStage(this, SaveStage.SaveTarget.SaveUiExtData));
            getStageQueue().offer(new SaveDeviceUiExtStage(this));
        }
    }

    /**
     * Same pattern for the main UI data: the PEQ index and payload are stored in PeqData, then the
     * host stages are queued ahead of the device stages, as role allows.
     */
    void queueSaveUiDataFlow(int peqIndex, PeqBandSet peqSetting, PeqRole role)
    {
        // 準備peqIndex and UiDataPayload
        peqData.setPeqIndex(peqIndex);
        peqData.setUiDataBytes(genSaveUiDataPayload(peqSetting));

        if(role != PeqRole.AGENT) {
            // save data to host.
            getStageQueue().offer(new SyncStage(this));
            getStageQueue().offer(new SaveHostStage(this, SaveStage.SaveTarget.SaveUiData));
            getStageQueue().offer(new SaveHostUiStage(this));
        }
        if(role != PeqRole.CLIENT) {
            // save data to device.
            getStageQueue().offer(new SaveStage(this, SaveStage.SaveTarget.SaveUiData));
            getStageQueue().offer(new SaveDeviceUiStage(this));
        }
    }

    public void setRspTimeout(int timeoutMs)
    {
        this.rspTimeoutMs = timeoutMs;
    }

    /**
     * Keeps the caller's map itself, so later addSamplingRate calls write into it and the next
     * generateCoefficients uses it.
     */
    public void setSamplingRates(Map<SamplingRate, Double> rates)
    {
        this.samplingRates = rates;
    }

    /**
     * Stops the timer, releases the host scheduler, unregisters both listeners under the key used
     * in the constructor and releases stateTracker. Queued stages and currentStage are left as
     * they are.
     */
    public void destroy()
    {
        logger.e(TAG, "destroy()");
        try
        {
            stopRspTimer();

            if (host != null)
            {
                host.unlockScheduler("LorvevelPEQ");
                host.removeDataListener("LorvevelPeqMgr");
                host.removeEventListener("LorvevelPeqMgr");
            }
            stateTracker.release();

        }
        catch (Exception e)
        {
            logger.e(e);
        }
    }

    /**
     * Starts the head of the queue only when no stage is current. Otherwise newly queued stages
     * wait, and the packet listener starts them as each stage completes. Every caller in this
     * class already holds uiLock, and the method is also synchronized, so two callers cannot both
     * start a stage.
     */
    public synchronized void startPollStageQueue()
    {
        logger.d(TAG, "startPollStagetQueue");

        try
        {
            if (uiLock.tryLock() || uiLock.tryLock(5000L, TimeUnit.MILLISECONDS))
            {
                if (peqData.currentStage == null)
                {
                    peqData.currentStage = getStageQueue().poll();
                    peqData.currentStage.start();
                }
                else
                {
                    logger.d(TAG, "gMgrPeqData.mCurrentStage = "
                            + peqData.currentStage.getSimpleName());
                }
            }
        }
        catch (Exception e)
        {
            logger.e(e);
        }
        finally
        {
            if (uiLock.isHeldByCurrentThread()) uiLock.unlock();
        }
    }

    /**
     * Arms a one-shot RspTimeoutTask after rspTimeoutMs, first cancelling any earlier timer so
     * only one is pending. stopRspTimer takes timerLock again, which works because the lock is
     * reentrant. With the default 2000 ms, a reply arriving later than 2 s finds the timeout
     * already fired.
     */
    public void startRspTimer()
    {
        logger.d(TAG, "startRspTimer()");
        try
        {
            if (timerLock.tryLock() || timerLock.tryLock(3000L, TimeUnit.MILLISECONDS))
            {
                stopRspTimer();
                rspTimer = new Timer();
                rspTimeoutTask = new RspTimeoutTask();
                rspTimer.schedule(rspTimeoutTask, rspTimeoutMs);
            }
        }
        catch (Exception e)
        {
            logger.e(e);
        }
        finally
        {
            if (timerLock.isHeldByCurrentThread()) timerLock.unlock();
        }
    }

    /**
     * Queues a StopStage after clearing PeqData. currentCommand becomes null, so a later success
     * or failure report for this chain carries null.
     */
    public void queueStop()
    {
        try
        {
            if (uiLock.tryLock() || uiLock.tryLock(5000L, TimeUnit.MILLISECONDS))
            {
                if (getStageQueue() != null)
                {
                    peqData.clear();
                }
                currentCommand = null;
                getStageQueue().offer(new StopStage(this));
                startPollStageQueue();
            }
        }
        catch (Exception e)
        {
            logger.e(e);
        }
        finally
        {
            if (uiLock.isHeldByCurrentThread()) uiLock.unlock();
        }
    }

    /**
     * Registers callback under owner with stateTracker, which receives every success, failure and
     * timeout report made in this class.
     */
    public void registerCallback(String owner, PeqCallback callback)
    {
        stateTracker.addCallback(owner, callback);
    }

    /**
     * Accepts index 0..4 and uses it as both the PEQ index and the NV offset. It then queues a UI
     * load and an extension read, using the client stages for CLIENT and the device stages
     * otherwise. Returns true for any in-range index, even when uiLock was not obtained and
     * nothing was queued.
     */
    public boolean loadUiData(int index, PeqRole role)
    {
        if(index>=0 && index <=4) {
            try {
                if (uiLock.tryLock() || uiLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                    currentCommand = PeqCommand.LoadUiData;

                    peqData.setPeqIndex(index);
                    peqData.setNvOffset(index);
                    peqData.clear();
                    if(role != PeqRole.CLIENT) {
                        getStageQueue().offer(new LoadDeviceUiStage(this, peqData.getUiDataBytes()));
                        getStageQueue().offer(new ReadDeviceUiStage(this, peqData.getUiExtDataBytes()));
                    }else{
                        getStageQueue().offer(new LoadClientUiStage(this, peqData.getUiDataBytes()));
                        getStageQueue().offer(new ReadClientUiStage(this, peqData.getUiExtDataBytes()));
                    }
                    startPollStageQueue();
                }
            } catch (Exception e) {
                logger.e(e);
            } finally {
                if (uiLock.isHeldByCurrentThread()) uiLock.unlock();
            }
            return true;
        }else{
            logger.e(TAG, "input 1~4");
            return false;
        }
    }



    /**
     * Returns true without changing the stored value when the key is already present; otherwise it
     * adds the rate while fewer than four exist. With the two defaults two more fit, and a fifth
     * distinct rate returns false.
     */
    public boolean addSamplingRate(SamplingRate samplingRateIndex, Double samplingRate)
    {
        for (SamplingRate sr : samplingRates.keySet()) {
            if(sr == samplingRateIndex){
                return true;
            }
        }
        if(samplingRates.size()<4)
        {
            samplingRates.put(samplingRateIndex, samplingRate);
            return true;
        }else{
            return false;
        }
    }

    /**
     * The NV offset must be 0..3, and an out-of-range value is only logged. Queues one extension
     * read, using the client stage for CLIENT and the device stage otherwise.
     */
    public void readUiExtData(int peqNvOffset, PeqRole role)
    {
        if(peqNvOffset>=0 && peqNvOffset <=3) {
            try {
                if (uiLock.tryLock() || uiLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                    currentCommand = PeqCommand.ReadUiExtData;

                    peqData.clear();
                    peqData.setNvOffset(peqNvOffset);

                    // get device ui ext data
                    if(role != PeqRole.CLIENT) {
                        getStageQueue().offer(new ReadDeviceUiStage(this, peqData.getUiExtDataBytes(), false));
                    }else{
                        getStageQueue().offer(new ReadClientUiStage(this, peqData.getUiExtDataBytes(), false));
                    }
                    startPollStageQueue();
                }
            } catch (Exception e) {
                logger.e(e);
            } finally {
                if (uiLock.isHeldByCurrentThread()) uiLock.unlock();
            }
        }else{
            logger.d(TAG, "peqNvOffset should be 0~3");
        }
    }

    /**
     * Reuses queueSaveUiDataFlowExt with no FinishStage after it, so the command is reported as
     * succeeded when its last save stage completes.
     */
    public void updateUiExtData(int peqNvOffset, PeqUiExtData uiExtData, PeqRole role){
        if(peqNvOffset>=0 && peqNvOffset <=3) {
            try {
                if (uiLock.tryLock() || uiLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                    currentCommand = PeqCommand.UpdateUiExtData;

                    peqData.clear();
                    peqData.setNvOffset(peqNvOffset);

                    queueSaveUiDataFlowExt(peqNvOffset, uiExtData, role);
                    startPollStageQueue();
                }
            } catch (Exception e) {
                logger.e(e);
            } finally {
                if (uiLock.isHeldByCurrentThread()) uiLock.unlock();
            }
        }else{
            logger.d(TAG, "peqNvOffset should be 0~3");
        }
    }
    /**
     * Affects only the packet listener's abort-on-error path.
     */
    public void setReopenFlag(boolean reopenFlag)
    {
        this.reopenFlag = reopenFlag;
    }

    /**
     * Chooses which stage groups the queue builders add. Roles other than CLIENT get SaveStage,
     * SessionBase and the device-named stages; roles other than AGENT get SyncStage,
     * SaveHostStage, DefaultSession and the host-named stages; DUAL gets both. loadUiData and
     * readUiExtData instead pick the client stages for CLIENT and the device stages otherwise.
     */
    public enum PeqRole
    {
        AGENT,
        CLIENT,
        DUAL
    }

    /**
     * Log tag; the same text is the key for both listeners, while the scheduler is unlocked under
     * a different name.
     */
    static final String TAG = "LorvevelPeqMgr";
}
