package com.gallelin.core.module;

import com.gallelin.api.AbstractModule;
import com.gallelin.api.listener.RaspHookListener;
import com.gallelin.api.matcher.ClassMatcher;
import com.gallelin.api.matcher.ClassWatchBuilder;

/**
 * A module whose init fails after it has named a hook.
 */
public class BrokenModule extends AbstractModule {

    @Override
    public void init() {
        // Registers the Runtime.gc() hook before throwing, so the test can check that a failed
        // init leaves that hook without a listener.
        new ClassWatchBuilder(moduleEventWatcher)
                .onClass(new ClassMatcher("java.lang.Runtime").onMethod("gc()V", new RaspHookListener()))
                .build();
        throw new IllegalStateException("init failed");
    }
}
