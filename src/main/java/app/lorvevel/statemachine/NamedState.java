/*
 * Exposes a state's name as a string for comparisons and logging.
 */
package app.lorvevel.statemachine;

public interface NamedState {
    String getStateName();
}
