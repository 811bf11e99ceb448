/*
 * Reuses the whole AAC-settings read and only overrides its identity and framing fields, so the
 * parent's request and parsing run inside a relay frame.
 */
package app.sdk.mmi.stage;

import app.listener.MmiManager;
import app.mmi.stage.MmiStageGetNvAacSettings;

/**
 * The partner's AAC settings: the same NV read of 0xF501, relayed through 0x0D01.
 */
public class NvAacSettingsRelayStage extends MmiStageGetNvAacSettings {
    public NvAacSettingsRelayStage(MmiManager manager) {
        super(manager);
        // A stage name of its own keeps this stage's command-map entry apart from the direct
        // read's.
        stageName = "MmiStageGetNV_AACSettingsRelay";
        commandId = RELAY_ID;
        packetType = 0x5D;
        // The inner read keeps the direct read's id and answer type, while commandId and
        // packetType above now describe the outer relay frame.
        relayPacketId = 0x0A00;
        relayPacketType = 0x5B;
        relay = true;
    }
}
