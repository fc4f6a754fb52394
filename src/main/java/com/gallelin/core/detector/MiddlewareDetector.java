package com.gallelin.core.detector;

/**
 * Tells a middleware's version from one of its loaded marker classes.
 */
public interface MiddlewareDetector {

    String getName();

    /**
     * Reflection failures on the marker class are thrown on to the caller.
     */
    String detectVersion(Class<?> markerClass) throws Exception;
}
