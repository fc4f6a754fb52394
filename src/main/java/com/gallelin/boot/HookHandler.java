package com.gallelin.boot;

/**
 * What {@link Bridge} hands the hooked calls on to; the core implements it and installs it at init.
 */
public interface HookHandler {

    /**
     * @return {@link Bridge#PROCEED} to let the hooked method run, or the value it must return
     */
    Object onEnter(String invokeId, Object[] args, Object that) throws Throwable;

    /**
     * @return the value the hooked method returns: returnValue, or a replacement
     */
    Object onExit(String invokeId, Object returnValue, Object[] args, Object that) throws Throwable;

    /**
     * Told of the throwable that leaves the hooked method.
     */
    void onThrow(String invokeId, Throwable throwable) throws Throwable;
}
