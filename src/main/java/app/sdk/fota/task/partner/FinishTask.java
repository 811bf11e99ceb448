/*
 * Runs the agent size command for the given file on the partner by turning on relay in the
 * constructor.
 */
package app.sdk.fota.task.partner;

import fota.command.AgentSizeCmd;
import java.io.File;
import lorvevel.fota2.FotaManager;

/**
 * The partner's file-system check (0x0431), relayed through the agent (0x0D01).
 */
public class FinishTask extends AgentSizeCmd {

    public FinishTask(FotaManager session, File file) {
        super(session, file);
        setRelay();
    }
}
