package app.fota.model;

/**
 * Same constants in the same order as FotaCommand, except TwsCommit, which is Commit there.
 */
public enum FotaAction {
    StartFota,
    RestoreNewFileSystem,
    UpdateNvr,
    TwsCommit,
    Reset,
    Cancel,

    FotaComplete,
    UNKNOWN,
    ;
}
