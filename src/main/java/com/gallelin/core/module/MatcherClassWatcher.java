/*
 * Lets a module add class matchers at run time on behalf of one ModuleHolder. On each call the
 * matchers are recorded in the global HookRegistry by internal class name and in the holder's
 * matcher set. Every already loaded class whose name matches is then retransformed one by one. If
 * the holder is enabled, each method matcher's listener is also registered with HookManager under
 * its invoke id. A per-thread ThreadLocalCounter is raised for the whole call.
 */
package com.gallelin.core.module;

import com.gallelin.api.listener.RaspHookListener;
import com.gallelin.api.matcher.ClassMatcher;
import com.gallelin.api.matcher.ClassWatcher;
import com.gallelin.api.matcher.MethodMatcher;
import com.gallelin.core.hook.HookManager;
import com.gallelin.core.hook.HookRegistry;
import com.gallelin.core.log.RaspLogger;
import com.gallelin.core.util.ThreadLocalCounter;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MatcherClassWatcher implements ClassWatcher {
    private final Instrumentation instrumentation;
    private final ModuleHolder moduleHolder;

    public MatcherClassWatcher(Instrumentation instrumentation, ModuleHolder moduleHolder) {
        this.instrumentation = instrumentation;
        this.moduleHolder = moduleHolder;
    }

    @Override
    public void applyTransformations(Set<ClassMatcher> classMatchers) {

        // The counter is lowered in finally, so it stays balanced even when a step throws.
        ThreadLocalCounter.INSTANCE.increment();
        try {
            // 为指定类匹配类增强字节码
            retransformClasses(findLoadedClasses(collectClassNames(classMatchers)));
            enableHooks(classMatchers);
        } finally {
            ThreadLocalCounter.INSTANCE.decrement();
        }
    }

    private Set<String> collectClassNames(Set<ClassMatcher> classMatchers) {
        Set<String> classNames = new HashSet<String>();
        for (ClassMatcher classMatcher : classMatchers) {
            classNames.add(classMatcher.getClassName());
            // A later matcher for the same internal name replaces the earlier one in the registry,
            // while the holder's set keeps both unless they are equal.
            HookRegistry.INSTANCE.getClassMatcherMap().put(classMatcher.getInternalClassName(), classMatcher);
            moduleHolder.getMatchers().add(classMatcher);
        }
        return classNames;
    }

    /**
     * 清理指定matcher匹配的hook点
     */
    private void unregisterMatchers(Set<ClassMatcher> classMatchers) {
        // Only the registry and holder entries are dropped; listeners already registered with
        // HookManager and classes already retransformed stay as they are.
        for (ClassMatcher classMatcher : classMatchers) {
            HookRegistry.INSTANCE.getClassMatcherMap().remove(classMatcher.getInternalClassName());
            moduleHolder.getMatchers().remove(classMatcher);
        }
    }

    private void enableHooks(Set<ClassMatcher> classMatchers) {
        // While the holder is disabled the matchers are only stored; ModuleManager.enableModule
        // registers their listeners later from the holder's set.
        if (moduleHolder.isEnabled()) {
            for (ClassMatcher classMatcher : classMatchers) {
                for (Map.Entry<String, MethodMatcher> entry : classMatcher.getMethodMatcherMap().entrySet()) {
                    RaspHookListener listener = entry.getValue().getRaspHookListener();
                    HookManager.getInstance().register(entry.getValue().getInvokeId(), listener);
                }
            }
        }
    }

    private void retransformClasses(List<Class<?>> classes) {
        if (null == classes || classes.isEmpty()) {
            return;
        }
        for (Class<?> clazz : classes) {
            try {
                // Classes go one at a time, so a class the JVM refuses to retransform is logged
                // and the rest still proceed.
                instrumentation.retransformClasses(clazz);
            } catch (Throwable e) {
                RaspLogger.error("retransform class error, class: " + clazz.getName(), e);
            }
        }
    }

    private List<Class<?>> findLoadedClasses(Set<String> classNames) {
        List<Class<?>> waitForRetransforms = new ArrayList<Class<?>>();
        for (Class<?> clazz : instrumentation.getAllLoadedClasses()) {
            if (null == clazz) {
                continue;
            }
            final String className = clazz.getName();
            // Matching is by Class.getName, so every class loaded under the same name by different
            // class loaders is collected and retransformed.
            if (classNames.contains(className)) {
                waitForRetransforms.add(clazz);
            }
        }
        return waitForRetransforms;
    }

}
