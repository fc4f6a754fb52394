package com.gallelin.api.matcher;

import java.util.Set;

/**
 * 类匹配观察者
 *
 */
public interface ClassWatcher {

    /**
     * 处理类匹配
     */
    void applyTransformations(Set<ClassMatcher> classMatchers);
}
