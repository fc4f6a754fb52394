package com.gallelin.core.client.packet;

/**
 * Packet types between the agent and the daemon, one byte each on the wire.
 */
public enum CommandType {
    /**
     * These bytes are the wire format, so the daemon must use the same numbers.
     */
    AGENT_CONFIG((byte) 1),
    AGENT_INFO((byte) 2),
    AGENT_UNINSTALL((byte) 3),
    MODULE_ACTIVE((byte) 4),
    MODULE_CONFIG((byte) 5),
    MODULE_FLUSH((byte) 6),
    MODULE_FROZEN((byte) 7),
    PING((byte) 8),
    AGENT_LOG((byte) 9),
    COMMAND_RESPONSE((byte) 10);

    private final byte value;

    CommandType(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * Returns null for a byte that names no type.
     */
    public static CommandType getByType(byte value) {
        // Scans all values; a byte that names no type gives null, which callers must check.
        for (CommandType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
