package com.gallelin.api.log;

import com.gallelin.api.request.AttackInfo;

/**
 * 日志接口
 *
 */
public interface RaspLog {
    /**
     * 攻击日志
     * @param attackInfo
     */
    void attack(AttackInfo attackInfo);
    /**
     * 详细信息
     *
     * @param msg
     */
    void debug(String msg);

    /**
     * 详细信息
     *
     * @param msg
     * @param requestId
     */
    void debug(String msg, String requestId);

    /**
     * 常用信息
     *
     * @param msg
     */
    void info(String msg);

    /**
     * 常用信息
     *
     * @param module
     * @param msg
     */
    void info(int module, String msg);


    /**
     * 常用信息
     *
     * @param msg
     * @param requestId
     */
    void info(String msg, String requestId);

    /**
     * 常用信息
     *
     * @param module
     * @param msg
     * @param requestId
     */
    void info(int module,String msg, String requestId);

    /**
     * 警告信息
     *
     * @param msg
     */
    void warn(String msg);

    /**
     * 警告信息
     *
     * @param module
     * @param msg
     * @param requestId
     */
    void warn(int  module,String msg,String requestId);

    /**
     * 警告信息
     *
     * @param msg
     * @param requestId
     */
    void warn(String msg,String requestId);

    /**
     * 警告信息
     *
     * @param msg
     * @param e
     */
    void warn(String msg, Throwable e);

    /**
     * 错误信息
     *
     * @param msg
     */
    void error(String msg);

    /**
     * 错误信息
     *
     * @param msg
     * @param e
     */
    void error(String msg, Throwable e);
}
