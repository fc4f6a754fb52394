/*
 * Collects class matchers keyed by internal class name and merges repeats for the same class.
 * build hands one set of the collected matchers to the ClassWatcher.
 */
package com.gallelin.api.matcher;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * 类观察者的构造器,由{@link ClassWatcher}的链条构造
 *
 */
public class ClassWatchBuilder {

    private final Map<String, ClassMatcher> matchers = new HashMap<String, ClassMatcher>();

    private final ClassWatcher classWatcher;

    public ClassWatchBuilder(ClassWatcher classWatcher) {
        this.classWatcher = classWatcher;
    }

    /**
     * 设置须要匹配的类
     *
     * @param classMatcher 类匹配
     */
    public ClassWatchBuilder onClass(ClassMatcher classMatcher) {
        if (classMatcher != null) {
            String internalClassName = classMatcher.getInternalClassName();
            ClassMatcher cache = matchers.get(internalClassName);
            if (cache != null) {
                /**
                 * 合并同一个类已有的方法匹配
                 */
                Map<String, MethodMatcher> methodMap = cache.getMethodMatcherMap();
                // Cached entries overwrite same-keyed ones in the new matcher: cached {a, b} plus
                // new {b', c} gives a, the cached b, and c.
                classMatcher.getMethodMatcherMap().putAll(methodMap);
            }
            matchers.put(classMatcher.getInternalClassName(), classMatcher);
        }
        return this;
    }

    /**
     * 将收集的类匹配交给{@link ClassWatcher}处理
     */
    public void build() {
        if (classWatcher != null) {
            // A null watcher drops the matchers silently; the map is not cleared, so a second
            // build submits them again.
            classWatcher.applyTransformations(new HashSet<ClassMatcher>(matchers.values()));
        }
    }
}
