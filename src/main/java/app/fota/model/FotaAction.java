package app.fota.model;

/**
 * Same constants in the same order as FotaCommand, except TwsCommit, which is Commit there, and
 * RoleSwitch (lorvevel.fota's role handover), which only a pair has.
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
    RoleSwitch,
    ;
}
