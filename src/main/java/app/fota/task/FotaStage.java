/*
 * Contract each lorvevel.fota2 stage meets for the FotaManager queue. The queue starts and stops
 * the stage and tests whether a packet of a given type and sequence is the answer it expects, then
 * hands that packet over. It then reads whether the stage completed, failed or hit its retry
 * limit, along with its completed and total task counts and a skip type naming which queued stages
 * to drop.
 */
package app.fota.task;

import app.fota.model.ChipCommand;
import app.fota.model.FotaStatus2;

import java.util.LinkedList;

/**
 * One stage of a lorvevel.fota2 flow, as the FotaManager queue drives it: started, fed the answers it
 * expects, and asked whether it completed, failed or wants later stages skipped.
 */
public interface FotaStage {

    /**
     * Which registered stages a completed stage asks the queue to drop.
     */
    enum StageType {
        /**
         * None asks the queue to drop no stages.
         */
        None,
        All_stages,
        Erase_stages,
        Compare_stages,
        Program_stages,
        CompareErase_stages,
        Client_Erase_stages,
        Sinlge_StateUpdate_stages,
    }

    void start();

    void stop();

    boolean isStopped();

    /**
     * true for a partner stage, relayed through the agent.
     */
    boolean isRelay();

    boolean isWaitingResp();

    boolean isExpectedResp(int respType, int seq, byte[] packet);

    byte handleResp(int seq, byte[] packet, int respType);

    boolean isCompleted();

    boolean isErrorOccurred();

    boolean isCmdQueueEmpty();

    boolean isRetryUpToLimit();

    void prePoolCmdQueue();

    byte getRespType();

    int getCompletedTaskCount();

    int getTotalTaskCount();

    StageType getSkipType();

    LinkedList<FotaTask> getQueueByType(StageType type);

    ChipCommand getCommand();

    FotaStatus2 getRespStatus();

    String getErrorMessage();
}
