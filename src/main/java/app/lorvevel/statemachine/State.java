/*
 * Gives default no-op enter and exit and a processMessage that handles nothing, so a subclass
 * overrides only what it needs; its name is its class's simple name.
 */
package app.lorvevel.statemachine;

import android.os.Message;

/**
 * One state of a StateMachineBase. processMessage returns true when it handled the message.
 */
public abstract class State implements NamedState {
    public void enter() {
    }

    public void exit() {
    }

    public boolean processMessage(Message msg) {
        return false;
    }

    @Override
    public String getStateName() {
        return getClass().getSimpleName();
    }
}
