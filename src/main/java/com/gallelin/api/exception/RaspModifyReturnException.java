package com.gallelin.api.exception;

/**
 * Thrown by a listener to make the hooked method return the carried value at once.
 */
public class RaspModifyReturnException extends RuntimeException {

    private final Object returnValue;

    public RaspModifyReturnException(Object returnValue) {
        // It carries no stack trace and no suppressed list, because it only steers control flow.
        super(null, null, false, false);
        this.returnValue = returnValue;
    }

    public Object getReturnValue() {
        return returnValue;
    }
}
