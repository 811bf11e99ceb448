package app.dump.stage;

/**
 * The ordinal is the payload byte: Exception_Log sends 0, Mini_Dump 1, Offline_Log 2.
 */
public enum DumpType {
    // The ordinal is sent in command payloads, so the order matters
    Exception_Log,
    Mini_Dump,
    Offline_Log
}
