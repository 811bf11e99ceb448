/*
 * Adds only the relay step to the inherited lock or unlock; the lock flag and the packet come from
 * LockUnlock unchanged.
 */
package app.sdk.fota.task.partner;

import fota.command.LockUnlock;
import lorvevel.fota2.FotaManager;

/**
 * The partner's partition lock or unlock (0x0430), relayed through the agent (0x0D01).
 */
public class PartnerLockUnlock extends LockUnlock {

    public PartnerLockUnlock(FotaManager session, boolean lock) {
        super(session, lock);
        setRelay();
    }
}
