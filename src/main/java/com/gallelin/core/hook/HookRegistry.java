package com.gallelin.core.hook;

import com.gallelin.api.matcher.ClassMatcher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The classes to weave: internal class name -> class matcher.
 */
public enum HookRegistry {
    INSTANCE;

    /**
     * Keys are internal names as a ClassFileTransformer receives them, e.g. java/io/File; read on
     * every transform.
     */
    private final Map<String, ClassMatcher> classMatcherMap = new ConcurrentHashMap<String, ClassMatcher>();

    public Map<String, ClassMatcher> getClassMatcherMap() {
        return classMatcherMap;
    }
}
