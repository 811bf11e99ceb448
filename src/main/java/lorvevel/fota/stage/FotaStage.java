/*
 * StageGroup implements this contract. start builds the commands and schedules the first sends.
 * isExpectedResp filters an answer before handleResp settles its command. isCompleted turns true
 * once every command has succeeded.
 */
package lorvevel.fota.stage;

import lorvevel.fota.error.ErrorSource;
import lorvevel.fota.error.FotaErrorCode;

import java.util.LinkedList;

/**
 * One stage of a lorvevel.fota flow, as the RaceFotaManager queue drives it: started, fed the answers
 * it expects, and asked whether it completed, failed or wants later stages skipped.
 */
public interface FotaStage {

    /**
     * Which registered stages a completed stage asks the queue to drop.
     */
    enum StageType {
        /**
         * None means nothing is skipped; StageGroup resets skipType to it on every start.
         */
        None,
        All_stages,
        Erase_stages,
        Compare_stages,
        Program_stages,
        CompareErase_stages,
        Partner_Erase_stages,
        Single_StateUpdate_stages,
    }

    void start();

    void stop();

    boolean isStopped();

    boolean isWaitingResp();

    /**
     * Note the order: the answer's id, then its type.
     */
    boolean isExpectedResp(int id, int type, byte[] data);

    void handleResp(int id, byte[] data, int type);

    boolean isRespStatusSuccess();

    boolean isCompleted();

    boolean isErrorOccurred();

    ErrorSource getErrorSource();

    FotaErrorCode getErrorCode();

    String getErrorDetail();

    int getCompletedTaskCount();

    int getTotalTaskCount();

    StageType getSkipType();

    LinkedList<StageGroup> getSkippedStages(StageType type);

    boolean isCmdQueueEmpty();

    int getWaitingRespCount();

    byte getRespType();

    /**
     * In StageGroup this schedules one more send while commands are queued, where prePoolCmdQueue
     * schedules the first batch.
     */
    void pollCmdQueue();

    void prePoolCmdQueue();

    boolean isRetryUpToLimit();
}
