package com.gallelin.core.hook;

import com.gallelin.api.listener.RaspHookListener;
import com.gallelin.boot.Bridge;
import com.gallelin.boot.SecurityStateKeeper;
import com.gallelin.core.config.GlobalRaspConfig;
import com.gallelin.core.throttle.RequestThrottle;
import com.gallelin.core.util.ThreadLocalCounter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class HookDispatchTest {

    private static final String ID = "dispatch-id";
    private static final String OTHER_ID = "other-dispatch-id";
    private static final Object[] ARGS = new Object[0];

    private int runs;
    private RuntimeException failure;

    private final RaspHookListener listener = new RaspHookListener() {
        @Override
        public void atEnter(Object[] args, Object that) throws Throwable {
            runs++;
            // a hooked call made by the listener itself is not hooked again
            Bridge.onEnter(ID, args, that);
            if (failure != null) {
                throw failure;
            }
        }
    };

    @Before
    public void register() {
        // The Bridge handler is static; it is set back to null after each test.
        Bridge.setHandler(HookManager.getInstance());
        HookManager.getInstance().register(ID, listener);
    }

    @After
    public void restore() {
        HookManager.getInstance().unregister(ID);
        HookManager.getInstance().unregister(OTHER_ID);
        Bridge.setHandler(null);
        SecurityStateKeeper.setCheckDisable(false);
        RequestThrottle.setActive(false);
        GlobalRaspConfig.getInstance().setRateLimitEnabled(false);
    }

    private Object enter() throws Throwable {
        return Bridge.onEnter(ID, ARGS, this);
    }

    @Test
    public void listenerRunsOnceAndItsOwnCallsAreNotHooked() throws Throwable {
        assertSame(Bridge.PROCEED, enter());
        assertEquals(1, runs);
    }

    @Test
    public void nothingRunsWhileCheckIsDisabledOrListenerIsDisabledOrThreadIsBusy() throws Throwable {
        SecurityStateKeeper.setCheckDisable(true);
        enter();
        SecurityStateKeeper.setCheckDisable(false);

        listener.disable();
        enter();
        listener.enable();

        // A nonzero counter marks the thread as already inside a hook, so enter skips the
        // listener. finally returns the counter to zero.
        ThreadLocalCounter.INSTANCE.increment();
        try {
            enter();
        } finally {
            ThreadLocalCounter.INSTANCE.decrement();
        }
        // None of the three guarded calls ran the listener; the plain call afterwards does.
        assertEquals(0, runs);
        enter();
        assertEquals(1, runs);
    }

    @Test
    public void throttledRequestsRunEachHookOnceInItsSampleInterval() throws Throwable {
        final int[] otherRuns = new int[1];
        HookManager.getInstance().register(OTHER_ID, new RaspHookListener() {
            @Override
            public void atEnter(Object[] args, Object that) {
                otherRuns[0]++;
            }
        });
        // Sampling needs both the config switch and the active throttle.
        GlobalRaspConfig.getInstance().setRateLimitEnabled(true);
        RequestThrottle.setActive(true);
        // ratio 50: one call in two of each hook
        for (int i = 0; i < 4; i++) {
            enter();
            Bridge.onEnter(OTHER_ID, ARGS, this);
        }
        // Interleaved calls to two hooks still give each hook 2 runs out of 4, so each hook keeps
        // its own count.
        assertEquals(2, runs);
        assertEquals(2, otherRuns[0]);
    }

    @Test
    public void otherListenerFailuresAreSwallowed() throws Throwable {
        failure = new IllegalStateException("listener bug");
        // The listener's exception does not escape: enter answers PROCEED and exit hands back the
        // original value.
        assertSame(Bridge.PROCEED, enter());
        assertEquals("value", Bridge.onExit(ID, "value", ARGS, this));
        assertEquals(1, runs);
    }
}
