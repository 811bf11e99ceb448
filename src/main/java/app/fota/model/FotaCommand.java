package app.fota.model;

/**
 * Same constants in the same order as FotaAction, except Commit, which is TwsCommit there.
 */
public enum FotaCommand {
    StartFota,
    RestoreNewFileSystem,
    UpdateNvr,
    Commit,
    Reset,
    Cancel,

    FotaComplete,
    UNKNOWN,
    ;
}
