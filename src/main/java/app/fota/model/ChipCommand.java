/*
 * Names the chip-level commands a stage reports through getCommand(), with Unknown as FotaTask's
 * default. The constants carry no codes, so only their names and ordinals identify them, and
 * inserting one shifts every later ordinal.
 */
package app.fota.model;

public enum ChipCommand {
    None,
    InquiryFota,
    QueryState,
    StartTranscation,
    CheckIntegrity,
    Commit,
    ErasePartition,
    WriteFlash,
    GetEraseStatus,
    ComparePartition,
    WriteState,
    CheckAgentChannel,
    GetAgentClientVersion,
    GetAvaDst,
    GetBatery,
    TwsGetBatery,
    TwsQueryState,
    TwsStartTranscation,
    TwsGetEraseStatus,
    TwsComparePartition,
    TwsErasePartition,
    TwsWriteFlash,
    RoleSwitch,
    TwsCommit,
    TwsQueryPartition,
    TwsWriteState,
    Start,
    TwsActiveFotaPreparation,
    Cancel,

    GetModelName,
    GetLeLinkStatus,
    SetLeConnectionParam,
    GetRofsVersion,
    Unknown
    ;
}
