package com.gallelin.core.module;

import com.gallelin.api.AbstractModule;
import com.gallelin.api.annotation.RaspValue;
import com.gallelin.api.listener.RaspHookListener;
import com.gallelin.api.matcher.ClassMatcher;
import com.gallelin.api.matcher.ClassWatchBuilder;

import java.util.Set;

/**
 * A module that the tests pack into a jar and load through ModuleManager.
 */
public class SampleModule extends AbstractModule {

    /**
     * The config test overwrites these defaults: action 1 to 0, maxLength 4096 to 100, ratio 0.5
     * to 0.25.
     */
    @RaspValue(name = "action", desc = "what a hit does", value = "1")
    public int action;

    /**
     * Has no name, yet the config test sets it as "words".
     */
    @RaspValue(desc = "blocked words", value = {"rm", "curl"})
    public Set<String> words;

    @RaspValue(desc = "longest command", value = "4096")
    public long maxLength;

    @RaspValue(desc = "share of calls checked", value = "0.5")
    public float ratio;

    @Override
    public void init() {
        new ClassWatchBuilder(moduleEventWatcher)
                .onClass(new ClassMatcher("java.lang.ProcessBuilder").onMethod("start()Ljava/lang/Process;", new RaspHookListener() {
                    @Override
                    public void atEnter(Object[] args, Object that) {
                    }
                }))
                .build();
    }
}
