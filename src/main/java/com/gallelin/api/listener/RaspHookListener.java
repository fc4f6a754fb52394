package com.gallelin.api.listener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 监听插入后的回调
 *
 */
public class RaspHookListener {

    //监听名称
    private String name;

    //调用标识
    private String invokeId;

    /**
     * 监听是否生效
     */
    private AtomicBoolean status = new AtomicBoolean(true);

    /**
     * 当方法进入时触发
     *
     * @param args 方法所有参数
     * @param that 被调用对象
     * @throws Throwable
     */
    public void atEnter(Object[] args, Object that) throws Throwable {

    }

    /**
     * 当方法正常退出时触发
     *
     * @param returnObject 返回值
     * @param args         方法所有参数
     * @param that         被调用对象
     * @throws Throwable
     */
    public void atExit(Object returnObject, Object[] args, Object that) throws Throwable {

    }

    /**
     * 当方法异常退出时触发
     *
     * @param e 该方法抛出的异常
     * @throws Throwable
     */
    public void atExceptionExit(Throwable e) throws Throwable {
    }


    /**
     * 监听是否已卸载
     */
    public boolean isDisable() {
        // True after disable() until enable() is called; a new listener starts enabled.
        return !status.get();
    }

    public void disable() {
        status.set(false);
    }

    public void enable() {
        status.set(true);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInvokeId() {
        return invokeId;
    }

    public void setInvokeId(String invokeId) {
        this.invokeId = invokeId;
    }

    public AtomicBoolean getStatus() {
        return status;
    }

    /**
     * Replacing the flag object breaks any shared reference, so a holder of the old AtomicBoolean
     * no longer sees later changes.
     */
    public void setStatus(AtomicBoolean status) {
        this.status = status;
    }
}
