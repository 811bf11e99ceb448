package bt.types;

/**
 * Enum values for CommandPriority
 */

public enum CommandPriority {
    /**
     * Ordinals rise as priority falls, with None last.
     */
    High,
    Middle,
    Low,
    None
}
