/*
 * Adds the dispatcher taken from the host at construction; subclasses use it in onResponse to
 * broadcast what a reply carried.
 */
package app.mmi.stage2;

import app.lorvevel.mmi.EventDispatcher;
import app.mmi.stage.MmiStage;
import app.sdk.core.callback.MmiHostCallback;

/**
 * The app.mmi.stage2 stages on the one MMI stage base; they report through the event dispatcher
 * of the manager that runs them.
 */
public abstract class BaseStage extends MmiStage {
    protected EventDispatcher eventDispatcher;

    public BaseStage(MmiHostCallback host) {
        super(host);
        eventDispatcher = host.getEventDispatcher();
    }
}
