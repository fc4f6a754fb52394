package com.gallelin.boot;

/**
 * Static entry points that woven methods call. It is on the bootstrap path, so hooks on JDK classes
 * reach it too; it uses the JDK only.
 */
public class Bridge {

    /**
     * Returned by onEnter when the hooked method goes on as written.
     */
    public static final Object PROCEED = new Object();

    /**
     * volatile, so a handler set or cleared on one thread is seen by hooked calls on every other
     * thread.
     */
    private static volatile HookHandler handler;

    public static void setHandler(HookHandler hookHandler) {
        handler = hookHandler;
    }

    /**
     * Called at the entry of a hooked method with its arguments and this (null when static).
     */
    public static Object onEnter(String invokeId, Object[] args, Object that) throws Throwable {
        // Read once into a local, so a concurrent setHandler(null) between the check and the call
        // cannot cause a NullPointerException.
        HookHandler current = handler;
        // The handler is null before init and after close; hooked methods then run unchanged.
        if (current == null || SecurityStateKeeper.isCheckDisable()) {
            return PROCEED;
        }
        return current.onEnter(invokeId, args, that);
    }

    /**
     * Called before each normal return of a hooked method; returns what the method returns.
     */
    public static Object onExit(String invokeId, Object returnValue, Object[] args, Object that) throws Throwable {
        HookHandler current = handler;
        if (current == null || SecurityStateKeeper.isCheckDisable()) {
            return returnValue;
        }
        return current.onExit(invokeId, returnValue, args, that);
    }

    /**
     * Called when a throwable leaves a hooked method, which then throws it on unchanged.
     */
    public static void onThrow(String invokeId, Throwable throwable) throws Throwable {
        HookHandler current = handler;
        if (current == null || SecurityStateKeeper.isCheckDisable()) {
            return;
        }
        current.onThrow(invokeId, throwable);
    }
}
