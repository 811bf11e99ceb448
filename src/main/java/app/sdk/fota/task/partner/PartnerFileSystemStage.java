/*
 * Builds the image chunking and blank check with relay turned on, reading the partner's image from
 * the given stream.
 */
package app.sdk.fota.task.partner;

import fota.command.AgentFileSystemStage;
import java.io.InputStream;
import lorvevel.fota2.FotaManager;

/**
 * The partner's image cut into chunks and the blank check of its range (0x0431), relayed through the agent (0x0D01).
 */
public class PartnerFileSystemStage extends AgentFileSystemStage {

    public PartnerFileSystemStage(FotaManager session, InputStream input) {
        super(session, input);
        setRelay();
    }
}
