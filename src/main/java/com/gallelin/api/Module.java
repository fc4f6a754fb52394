package com.gallelin.api;

/**
 * 模块接口
 */
public interface Module {

    /**
     * 初始化模块
     *
     * @throws Throwable
     */
    void init() throws Throwable;

    /**
     * 卸载模块
     *
     * @throws Throwable
     */
    void destroy() throws Throwable;

}
