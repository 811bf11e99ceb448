/*
 * A plain mutable pair of a gesture id and an action id. The no-argument constructor leaves both
 * at 0 until the setters fill them in.
 */
package app.bytes.gesture;

/**
 * One gesture setting: the gesture id (odd ids on the left earbud, even on the right) and the
 * action it triggers.
 */
public class GestureInfo {
    private int gestureId;
    private int actionId;

    public GestureInfo() {
    }

    public GestureInfo(int gestureId, int actionId) {
        this.gestureId = gestureId;
        this.actionId = actionId;
    }

    public int getGestureId() {
        return gestureId;
    }

    public void setGestureId(int gestureId) {
        this.gestureId = gestureId;
    }

    public int getActionId() {
        return actionId;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }
}
