/*
 * Adds only the relay step to the inherited partition query; the targets array is passed to
 * QueryPartitionInfo unchanged.
 */
package app.sdk.fota.task.partner;

import com.app.fota.task.data.CommandTarget;
import fota.command.QueryPartitionInfo;
import lorvevel.fota2.FotaManager;

/**
 * The partner's partition query (0x1C00), relayed through the agent (0x0D01).
 */
public class PartnerQueryPartitionInfo extends QueryPartitionInfo {

    public PartnerQueryPartitionInfo(FotaManager session, CommandTarget[] targets) {
        super(session, targets);
        setRelay();
    }
}
