/*
 * The statuses a Command moves through. ModuleStage sets Success, or puts a command back to
 * NotSend.
 */
package app.core.link.host.packet;

/**
 * Where a command stands: not sent yet, sent and waiting, answered with success, or failed.
 */
public enum PacketStatus {
    NotSend,
    Sent,
    Success,
    Error
}
