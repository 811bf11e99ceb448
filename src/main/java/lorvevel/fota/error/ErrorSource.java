/*
 * Listeners receive these as ordinals, so the order of the constants is part of what they see.
 */
package lorvevel.fota.error;

/**
 * Where a lorvevel.fota error came from: a bud's stage, the ping, or neither (the link, the app or a
 * cancel).
 */
public enum ErrorSource {
    None,
    Agent,
    Partner,
    Ping,
}
