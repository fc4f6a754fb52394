package com.gallelin.core.util;

/**
 * A per-thread depth count. Above zero, the thread is doing the agent's own work (a task, a
 * retransform or a running listener), and hooks don't fire on it.
 */
public enum ThreadLocalCounter {
    INSTANCE;

    /**
     * A one-slot array is changed in place, so counting needs no ThreadLocal.set and no boxing.
     */
    private final ThreadLocal<int[]> counter = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return new int[1];
        }
    };

    /**
     * Every increment needs a matching decrement in a finally, or hooks stay off on this thread.
     */
    public void increment() {
        counter.get()[0]++;
    }

    public void decrement() {
        counter.get()[0]--;
    }

    public int get() {
        return counter.get()[0];
    }
}
