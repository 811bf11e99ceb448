/*
 * Asks one bud, through the agent, for its firmware version text. A successful answer that passes
 * the length checks is copied out and stored in the manager under the bud that answered.
 */
package lorvevel.fota.stage.common;

import app.core.link.host.packet.Command;
import app.device.DeviceRole2;
import lorvevel.fota.RaceFotaManager;
import lorvevel.fota.stage.StageGroup;

import java.util.Arrays;

/**
 * A bud's firmware version, as fota.command.GetVersion (0x1C07 [01 FF] -> [status][01][FF][length]
 * [text]), relayed to the partner for its version.
 */
public class GetVersionStage extends StageGroup {
    private final DeviceRole2 role;

    public GetVersionStage(RaceFotaManager manager, byte role) {
        super(manager);
        // Any role byte other than the partner's id falls back to the agent.
        this.role = role == DeviceRole2.PARTNER.getId() ? DeviceRole2.PARTNER : DeviceRole2.AGENT;
        stageType = 0x1C07;
    }

    @Override
    protected void prepare() {
        add(role, new Command((byte) 0x5A, 0x1C07, new byte[]{1, (byte) 0xFF}));
    }

    @Override
    protected Command answered(byte[] frame, DeviceRole2 via) {
        // The length byte is signed, so a value over 127 reads as negative and is rejected. For
        // example, a 14-byte frame accepts a length of at most 4, and a length of 5 is skipped.
        if (status == 0 && frame.length >= 10 && frame[7] == 1 && frame[9] >= 0 && frame[9] <= frame.length - 10) {
            byte[] version = Arrays.copyOfRange(frame, 10, 10 + frame[9]);
            // The answering role, not the constructor's role, decides which version is set.
            if (via == DeviceRole2.AGENT) {
                manager.setAgentVersion(version);
            } else {
                manager.setPartnerVersion(version);
            }
        }
        return super.answered(frame, via);
    }
}
