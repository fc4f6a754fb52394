package com.gallelin.api.exception;

/**
 * Thrown out of a hooked method to stop the call that was judged an attack.
 */
public class RaspBlockException extends RuntimeException {

    /**
     * Unchecked, so it can leave hooked methods that declare no checked exceptions.
     */
    public RaspBlockException(String message) {
        super(message);
    }
}
