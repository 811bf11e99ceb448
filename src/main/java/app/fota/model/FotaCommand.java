package app.fota.model;

/**
 * Same constants in the same order as FotaAction, except Commit, which is TwsCommit there, and
 * FotaAction's RoleSwitch.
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
