package com.gallelin.core.interceptor;

/**
 * Interceptor for intercepting java environment risks
 */
public interface Interceptor {

    String getName();

    boolean isTriggered();

    String getReason();

}
