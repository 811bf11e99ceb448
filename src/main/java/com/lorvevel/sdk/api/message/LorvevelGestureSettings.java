/*
 * Immutable pair of a gesture id and an action id, both fixed at construction. This class gives no
 * mapping from these numbers to gestures or actions.
 */
package com.lorvevel.sdk.api.message;

/**
 * One gesture and the action it triggers.
 */
public class LorvevelGestureSettings {

    private int gestureId;
    private int actionId;

    public LorvevelGestureSettings(int gestureId, int actionId) {
        this.gestureId = gestureId;
        this.actionId = actionId;
    }

    public int getGestureId() {
        return gestureId;
    }

    public int getActionId() {
        return actionId;
    }
}
