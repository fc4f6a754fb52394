package com.gallelin.core.util;

import java.util.Set;

/**
 * Thread helpers.
 */
public class ThreadUtils {

    private static final String[] REFLECTION_PREFIXES = {"sun.reflect.", "jdk.internal.reflect.", "java.lang.reflect."};

    /**
     * Throws SecurityException where the method that calls this one was itself called through
     * reflection (Method.invoke), so guarded setters can't be reached that way.
     */
    public static void checkNotReflectiveCall() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // 0 getStackTrace, 1 this method, 2 the guarded method, 3 its immediate caller
        if (stack.length > 3) {
            String caller = stack[3].getClassName();
            for (String prefix : REFLECTION_PREFIXES) {
                if (caller.startsWith(prefix)) {
                    throw new SecurityException("reflective call of " + stack[2].getMethodName() + " is not allowed");
                }
            }
        }
    }

    public static Set<Thread> getAllThreads() {
        // A snapshot of the threads alive at the time of the call.
        return Thread.getAllStackTraces().keySet();
    }
}
