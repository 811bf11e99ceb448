/*
 * Relays the parent's UI-blob read to the partner; relay is set before start builds the command.
 */
package app.peq.stage;

import app.peq.PeqManager;

/**
 * LoadDeviceUiStage on the partner, through the 0x0D01 relay.
 */
public class LoadClientUiStage extends LoadDeviceUiStage {
    public LoadClientUiStage(PeqManager peqManager, byte[] uiData) {
        super(peqManager, uiData);
        relay = true;
    }
}
