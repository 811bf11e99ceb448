/*
 * Reads the audio channel through the agent with relay turned on, and overrides applyStatus so the
 * mode read is stored as the partner's mode through setPartnerMode.
 */
package app.sdk.fota.task.partner;

import fota.command.GetAudioChannel;
import lorvevel.fota2.FotaManager;

/**
 * The partner's audio channel read (NV 0xF2B5), relayed through the agent (0x0D01).
 */
public class PartnerGetAudioChannel extends GetAudioChannel {

    public PartnerGetAudioChannel(FotaManager session) {
        super(session);
        setRelay();
    }

    @Override
    protected void applyStatus(byte mode) {
        deviceConn.setPartnerMode(mode);
    }
}
