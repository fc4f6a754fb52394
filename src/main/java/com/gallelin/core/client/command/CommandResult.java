/*
 * Immutable result of a command run, built only through three factories that fix the code at 200,
 * 400 or 500 for success, bad request and error. toString renders it as semicolon-separated
 * key=value pairs for reporting to the server.
 */
package com.gallelin.core.client.command;

import com.gallelin.core.client.packet.CommandType;

/**
 * It represents the result of {@link Command#execute} and contains information from the agent to report to the server.
 */
public class CommandResult {

    private final int code;

    private final String message;

    private final CommandType type;

    private static final String TO_STRING_FORMAT = "code=%s;message=%s;type=%s";

    private CommandResult(int code, String message, CommandType type) {
        this.code = code;
        this.message = message;
        this.type = type;
    }

    public static CommandResult success(String message, CommandType type) {
        return new CommandResult(200, message, type);
    }

    public static CommandResult badRequest(String message, CommandType type) {
        return new CommandResult(400, message, type);
    }

    public static CommandResult error(String message, CommandType type) {
        return new CommandResult(500, message, type);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public CommandType getType() {
        return type;
    }

    @Override
    public String toString() {
        // The type's text is lowercased here, so a null type makes this call fail with a
        // NullPointerException.
        return String.format(TO_STRING_FORMAT, code, message, type.toString().toLowerCase());
    }

}
