/*
 * Unchecked exception that carries another throwable as its cause, unchanged.
 */
package com.gallelin.core.exception;

public class WrappedRuntimeException extends RuntimeException {
    public WrappedRuntimeException(Throwable cause) {
        super(cause);
    }
}
