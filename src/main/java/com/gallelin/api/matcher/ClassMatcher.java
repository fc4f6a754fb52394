package com.gallelin.api.matcher;

import com.gallelin.api.listener.RaspHookListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 类匹配：一个类及其需要 hook 的方法
 */
public class ClassMatcher {

    // dotted, as Class.getName() gives it
    private final String className;

    // slashed, as the class file names it
    private final String internalClassName;

    // method sign, e.g. start()Ljava/lang/Process; -> method matcher
    private final Map<String, MethodMatcher> methodMatcherMap = new ConcurrentHashMap<String, MethodMatcher>();

    /**
     * Either form is accepted: "java.lang.ProcessBuilder" and "java/lang/ProcessBuilder" give the
     * same matcher.
     */
    public ClassMatcher(String className) {
        this.className = className.replace('/', '.');
        this.internalClassName = className.replace('.', '/');
    }

    public String getClassName() {
        return className;
    }

    public String getInternalClassName() {
        return internalClassName;
    }

    public Map<String, MethodMatcher> getMethodMatcherMap() {
        return methodMatcherMap;
    }

    public ClassMatcher onMethod(String sign, RaspHookListener listener) {
        return onMethod(sign, listener, false, false);
    }

    public ClassMatcher onMethod(String sign, RaspHookListener listener, boolean needModifyArgs, boolean needModifyReturn) {
        // A second listener registered under the same sign replaces the first.
        methodMatcherMap.put(sign, new MethodMatcher(internalClassName, sign, listener, needModifyArgs, needModifyReturn));
        return this;
    }

    @Override
    public String toString() {
        // For example "java.lang.ProcessBuilder[start()Ljava/lang/Process;]".
        return className + methodMatcherMap.keySet();
    }
}
