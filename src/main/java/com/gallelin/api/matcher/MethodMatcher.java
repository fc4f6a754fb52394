/*
 * Describes one hooked method, named by class name and sign, together with its listener and a
 * random invoke id. It also holds flags for which hooks to insert and whether arguments or the
 * return value may be changed. The protected constructor delegates to the private one, which
 * stores the fields and writes the id and name into the listener. It then sets the hook flags by
 * reflecting on the listener's class. Only transform and className can change afterwards.
 */
package com.gallelin.api.matcher;

import com.gallelin.api.listener.RaspHookListener;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * 方法匹配,包括对进入、退出、抛出异常的事件
 *
 */
public class MethodMatcher {

    private final String sign;
    private String className;
    private final RaspHookListener raspHookListener;
    private final String invokeId;

    /**
     * Starts false and is changed only through setTransform.
     */
    private boolean transform = false;
    //当前监听器是否需要进入前钩子方法
    private boolean hookEnter = false;
    //当前监听器是否需要结束后钩子方法
    private boolean hookReturn = false;
    //当前监听器是否需要抛出异常后钩子方法
    private boolean hookThrow = false;

    //是否需要修改参数
    private boolean needModifyArgs = false;
    //是否需要修改返回值
    private boolean needModifyReturn = false;

    protected MethodMatcher(String className, String sign, RaspHookListener raspHookListener, boolean needModifyArgs, boolean needModifyReturn) {
        // Each matcher gets a fresh random invoke id. The hook flags start false and are then set
        // from the listener's declared methods.
        this(className, sign, raspHookListener, false, false, UUID.randomUUID().toString(), needModifyArgs, needModifyReturn);
        // Runs after delegation, so it can only switch flags on; hookThrow is set nowhere else.
        this.detectHookMethods(raspHookListener);
    }

    private MethodMatcher(String className, String sign, RaspHookListener raspHookListener, boolean hookEnter, boolean hookReturn, String invokeId, boolean needModifyArgs, boolean needModifyReturn) {
        this.className = className;
        this.sign = sign;
        this.raspHookListener = raspHookListener;
        this.hookEnter = hookEnter;
        this.hookReturn = hookReturn;
        this.invokeId = invokeId;
        this.needModifyArgs = needModifyArgs;
        this.needModifyReturn = needModifyReturn;
        if (raspHookListener != null) {
            // Written only when unset, so a listener shared by several matchers keeps the first
            // matcher's id and name, and its id can differ from this matcher's.
            if (raspHookListener.getInvokeId() == null) {
                raspHookListener.setInvokeId(invokeId);
            }
            if (raspHookListener.getName() == null) {
                raspHookListener.setName(this.desc());
            }
        }
    }

    public String getSign() {
        return this.sign;
    }

    /**
     * Changes desc and toString but not a name already written into the listener.
     */
    public void setClassName(String className) {
        this.className = className;
    }

    public RaspHookListener getRaspHookListener() {
        return raspHookListener;
    }

    public boolean isTransform() {
        return transform;
    }

    public void setTransform(boolean transform) {
        this.transform = transform;
    }

    /**
     * Class name "A" and sign "m" give "A#m".
     */
    public String desc() {
        return this.className + "#" + this.sign;
    }

    @Override
    public String toString() {
        return this.className + "#" + this.sign;
    }

    public String getInvokeId() {
        return this.invokeId;
    }

    public String getClassName() {
        return className;
    }

    public boolean isHookEnter() {
        return hookEnter;
    }

    public boolean isHookReturn() {
        return hookReturn;
    }

    public boolean isHookThrow() {
        return hookThrow;
    }

    public boolean isNeedModifyArgs() {
        return needModifyArgs;
    }

    public boolean isNeedModifyReturn() {
        return needModifyReturn;
    }

    // 根据监听器子类声明的方法决定需要插入哪些钩子
    private void detectHookMethods(RaspHookListener raspHookListener) {
        if (raspHookListener == null) {
            return;
        }
        Method[] declaredMethods = raspHookListener.getClass().getDeclaredMethods();
        // getDeclaredMethods sees only methods declared on the listener's own class, not ones it
        // inherits.
        for (Method method : declaredMethods) {
            String name = method.getName();
            // Matches by name only, so any declared overload counts: a listener declaring only
            // atEnter and atExit gets hookEnter and hookReturn but not hookThrow.
            if ("atEnter".equals(name)) {
                hookEnter = true;
            } else if ("atExit".equals(name)) {
                hookReturn = true;
            } else if ("atExceptionExit".equals(name)) {
                hookThrow = true;
            }
        }
    }
}
