package com.gallelin.core.hook;

import com.gallelin.api.exception.RaspBlockException;
import com.gallelin.api.exception.RaspModifyReturnException;
import com.gallelin.api.listener.RaspHookListener;
import com.gallelin.boot.Bridge;
import com.gallelin.boot.HookHandler;
import com.gallelin.core.config.GlobalRaspConfig;
import com.gallelin.core.loader.ContextClassLoaderHolder;
import com.gallelin.core.log.RaspLogger;
import com.gallelin.core.task2.CostTimeTask;
import com.gallelin.core.throttle.RequestThrottle;
import com.gallelin.core.util.ThreadLocalCounter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Registered listeners by invoke id, and the dispatch of woven calls to them.
 */
public class HookManager implements HookHandler {

    private static final HookManager INSTANCE = new HookManager();

    private final Map<String, RaspHookListener> listeners = new ConcurrentHashMap<String, RaspHookListener>();

    // invoke id -> enters counted for sampling
    private final Map<String, AtomicLong> sampleCounters = new ConcurrentHashMap<String, AtomicLong>();

    public static HookManager getInstance() {
        return INSTANCE;
    }

    /**
     * Registering an id again replaces its listener and restarts its sample count from zero.
     */
    public void register(String invokeId, RaspHookListener listener) {
        listeners.put(invokeId, listener);
        sampleCounters.put(invokeId, new AtomicLong());
    }

    public void unregister(String invokeId) {
        listeners.remove(invokeId);
        sampleCounters.remove(invokeId);
    }

    public RaspHookListener getListener(String invokeId) {
        return listeners.get(invokeId);
    }

    /**
     * While requests are throttled, only one enter of each hooked method in the sample interval
     * runs its listener.
     */
    @Override
    public Object onEnter(String invokeId, Object[] args, Object that) throws Throwable {
        RaspHookListener listener = activeListener(invokeId);
        // Throttling skips only enters; exits and throws of the same method still reach the
        // listener.
        if (listener == null || (RequestThrottle.shouldProtect() && !sampled(invokeId))) {
            return Bridge.PROCEED;
        }
        long start = System.nanoTime();
        // Raising the depth count makes hooked calls made by the listener itself pass straight
        // through.
        enterListener(that);
        try {
            listener.atEnter(args, that);
        } catch (RaspModifyReturnException e) {
            return e.getReturnValue();
        } catch (RaspBlockException e) {
            // A block goes on to the application; any other listener error is logged and the call
            // proceeds.
            throw e;
        } catch (Throwable t) {
            RaspLogger.error("hook enter error: " + listener.getName(), t);
        } finally {
            exitListener();
            // Whole milliseconds: 2,500,000 ns is recorded as 2, anything under 1 ms as 0.
            CostTimeTask.recordHookTime(invokeId, (System.nanoTime() - start) / 1000000L);
        }
        return Bridge.PROCEED;
    }

    @Override
    public Object onExit(String invokeId, Object returnValue, Object[] args, Object that) throws Throwable {
        RaspHookListener listener = activeListener(invokeId);
        if (listener == null) {
            return returnValue;
        }
        long start = System.nanoTime();
        enterListener(that);
        try {
            listener.atExit(returnValue, args, that);
        } catch (RaspModifyReturnException e) {
            return e.getReturnValue();
        } catch (RaspBlockException e) {
            throw e;
        } catch (Throwable t) {
            RaspLogger.error("hook exit error: " + listener.getName(), t);
        } finally {
            exitListener();
            // Exit time goes to the exec record, not the hook record that enters use.
            CostTimeTask.recordExecTime(invokeId, (System.nanoTime() - start) / 1000000L);
        }
        return returnValue;
    }

    @Override
    public void onThrow(String invokeId, Throwable throwable) throws Throwable {
        RaspHookListener listener = activeListener(invokeId);
        if (listener == null) {
            return;
        }
        // No hooked object is handed over here, so the context loader is the thread's.
        enterListener(null);
        try {
            listener.atExceptionExit(throwable);
        } catch (RaspBlockException e) {
            throw e;
        } catch (Throwable t) {
            RaspLogger.error("hook exception exit error: " + listener.getName(), t);
        } finally {
            exitListener();
        }
    }

    private boolean sampled(String invokeId) {
        AtomicLong counter = sampleCounters.get(invokeId);
        // Interval N lets enters N, 2N, 3N... through, counting from 1; an id without a counter is
        // never sampled.
        return counter != null && counter.incrementAndGet() % GlobalRaspConfig.getInstance().getSampleInterval() == 0;
    }

    /**
     * Null where no listener is registered, it is disabled, or this thread is doing the agent's own
     * work (a task, a retransform, or a listener that is running).
     */
    private RaspHookListener activeListener(String invokeId) {
        RaspHookListener listener = listeners.get(invokeId);
        // Read before enterListener raises the count, so a listener's own hooked calls see a depth
        // above zero.
        if (listener == null || listener.isDisable() || ThreadLocalCounter.INSTANCE.get() > 0) {
            return null;
        }
        return listener;
    }

    /**
     * Module classes resolve application classes through the hooked object's loader, else the
     * thread's context loader.
     */
    private static void enterListener(Object that) {
        ClassLoader loader = that == null ? null : that.getClass().getClassLoader();
        ContextClassLoaderHolder.setLoader(loader != null ? loader : Thread.currentThread().getContextClassLoader());
        ThreadLocalCounter.INSTANCE.increment();
    }

    private static void exitListener() {
        // Runs in finally, so a block or an error never leaves the thread's depth raised.
        ThreadLocalCounter.INSTANCE.decrement();
        ContextClassLoaderHolder.clearLoader();
    }
}
