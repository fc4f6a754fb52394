package com.gallelin.core.hook;

/**
 * The class that WeavingTest weaves.
 */
public class HookTarget {

    /**
     * Static flag set by greet's body. In WeavingTest it belongs to the woven copy, and its value
     * is read through that class.
     */
    public static boolean bodyRan;

    public String greet(String name, int times) {
        bodyRan = true;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < times; i++) {
            builder.append(name);
        }
        return builder.toString();
    }

    public static long twice(long value) {
        return value * 2;
    }

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }
}
