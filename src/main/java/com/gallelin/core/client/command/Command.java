package com.gallelin.core.client.command;

import com.gallelin.core.client.packet.CommandType;

/**
 * A command format received by the agent from the control plane and undertakes specific command functions.
 */
public interface Command {

    /**
     * Bind command type {@link CommandType}
     *
     * @return CommandType
     */
    CommandType getType();

    /**
     * Executes the command.
     *
     * @param args command arguments
     * @return CommandResult for reporting command execution results
     * @throws Throwable runtime exceptions
     */
    CommandResult execute(String args) throws Throwable;
}
