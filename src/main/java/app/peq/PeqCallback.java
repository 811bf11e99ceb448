/*
 * Lets the engine report without knowing its owner: StateTracker calls these methods on every
 * registered implementation, one method per kind of event.
 */
package app.peq;

import app.peq.model.PeqBandSet;
import app.peq.model.PeqUiExtData;

/**
 * What the EQ engine reports to its owner: a stage that timed out, data a stage loaded, and how
 * each command ended.
 */
public interface PeqCallback {
    void onResponseTimeout(String stageName);

    void onLoadPeqUiData(PeqBandSet bandSet);

    void onLoadPeqUiExtData(PeqUiExtData uiExtData);

    /**
     * The backup record list was loaded; the owner may now reset a record from it.
     */
    void onLoadBackupPeqSubContent();

    void onActionCompleted(PeqManager.PeqCommand action);

    void onActionError(PeqManager.PeqCommand action);
}
