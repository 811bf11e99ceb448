/*
 * Reuses the inherited state query with the relay step added, and filters the parsed entries
 * before handing them to the partner callback.
 */
package app.sdk.fota.task.partner;

import com.app.fota.task.data.StateEntry;
import fota.command.QueryState;
import lorvevel.fota2.FotaManager;

/**
 * The partner's state query (0x1C04), reported as the partner's state, relayed through the agent (0x0D01).
 */
public class PartnerQueryState extends QueryState {

    public PartnerQueryState(FotaManager session, byte[] payload) {
        super(session, payload);
        setRelay();
    }

    @Override
    protected void applyStates(StateEntry[] stateEntries) {
        for (StateEntry stateEntry : stateEntries) {
            // Only entries whose recipient byte is 0xFF are reported. Every matching entry
            // triggers a callback, so two such entries call onPartnerStateReceived twice.
            if (stateEntry.status == (byte) 0xFF) {
                // Passes the raw two state bytes, still little-endian.
                this.deviceConn.onPartnerStateReceived(stateEntry.data);
            }
        }
    }
}
