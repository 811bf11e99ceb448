/*
 * Runs every state callback on one dedicated HandlerThread. Messages sent from any thread queue on
 * its Handler, and processMessage hands each one to the current state, then carries out any
 * transitions requested meanwhile. start() must be called after the initial state is set. Messages
 * handled before the runnable it posts has run are dropped.
 */
package app.lorvevel.statemachine;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.ArrayList;

/**
 * A flat state machine on its own HandlerThread. A transition asked for in processMessage runs
 * right after it returns: the current state's exit(), the new state's enter(), then the deferred
 * messages go back to the front of the queue in their original order.
 */
public abstract class StateMachineBase {
    protected LorvevelLogger logger = LorvevelLogger.getInstance();
    private final ArrayList<State> states = new ArrayList<>();
    private final ArrayList<Message> deferredMessages = new ArrayList<>();
    private final HandlerThread thread;
    private final Handler handler;
    private State initialState;
    /**
     * Volatile, so getCurrentState on another thread sees the state the handler thread last set.
     */
    private volatile State currentState;
    /**
     * Set by transitionTo and consumed by processMessage; null means no transition is pending.
     */
    private State destState;

    protected StateMachineBase(String name) {
        thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                processMessage(msg);
            }
        };
    }

    /**
     * Parents are not used: every state of this machine is at the top level.
     */
    protected void addState(State state, State parent) {
        states.add(state);
    }

    protected void setInitialState(State state) {
        initialState = state;
    }

    public void start() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                currentState = initialState;
                currentState.enter();
            }
        });
    }

    public State getCurrentState() {
        return currentState;
    }

    public Message obtainMessage(int what) {
        return Message.obtain(handler, what);
    }

    public void sendMessage(Message msg) {
        handler.sendMessage(msg);
    }

    public void sendMessageWhat(int what) {
        sendMessage(obtainMessage(what));
    }

    protected void deferMessage(Message msg) {
        // The copy is needed because the Looper recycles the original once handleMessage returns;
        // obtaining it from the handler binds it to the same target.
        Message copy = handler.obtainMessage();
        copy.copyFrom(msg);
        deferredMessages.add(copy);
    }

    protected void transitionTo(State state) {
        destState = state;
    }

    /**
     * Hook for a machine that stops; subclasses release waiters here.
     */
    protected void onHalting() {
    }

    private void processMessage(Message msg) {
        if (currentState == null) {
            return;
        }
        if (!currentState.processMessage(msg)) {
            logger.d("StateMachine", currentState.getStateName() + " did not handle " + msg.what);
        }
        // This is a loop, not an if, so a transitionTo called from exit() or enter() triggers
        // another pass; destState is cleared first for that reason.
        while (destState != null) {
            State next = destState;
            destState = null;
            currentState.exit();
            currentState = next;
            currentState.enter();
            // Walking backwards while each message goes to the front leaves the first deferred
            // message at the head of the queue.
            for (int i = deferredMessages.size() - 1; i >= 0; i--) {
                handler.sendMessageAtFrontOfQueue(deferredMessages.get(i));
            }
            deferredMessages.clear();
        }
    }
}
