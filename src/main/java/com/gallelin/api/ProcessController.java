/*
 * Turns a detection into control flow. A block first tries to write a block response to the
 * request's response object, then always throws a RaspBlockException. returnImmediately throws a
 * RaspModifyReturnException that carries the substitute value. The static enabled flag is shared
 * by every thread.
 */
package com.gallelin.api;

import com.gallelin.api.exception.RaspBlockException;
import com.gallelin.api.exception.RaspModifyReturnException;
import com.gallelin.api.request.AttackInfo;
import com.gallelin.api.request.Context;
import com.gallelin.api.request.HttpServletResponse;

/**
 * 流程控制器
 *
 */
public final class ProcessController {

    //是否发送阻断响应，发送失败后关闭
    private static volatile boolean enabled = true;

    private static final String PRODUCT_TAG = "OK-RASP";

    /**
     * For attack type "sqli" this yields "sqli block by OK-RASP".
     */
    private final static String BLOCK_MESSAGE_FORMAT = "%s block by " + PRODUCT_TAG;


    /**
     * 流程控制器，发送拦截信息
     *
     * @param attackInfo
     * @param raspBlockConfig
     * @throws Exception
     */
    public static void throwsImmediatelyAndSendResponse(AttackInfo attackInfo, RaspConfig raspBlockConfig) throws Exception {
        /*
         * 发送阻断响应，发送失败时不再尝试发送
         */
        if (enabled) {
            try {
                //获取请求上下文
                Context context = attackInfo.getContext();
                new HttpServletResponse(context.getResponse()).sendError(attackInfo, raspBlockConfig);
            } catch (Exception e) {
                // Any failure, including a null context or response, turns sending off for every
                // later block; nothing shown sets it back.
                enabled = false;
            }
        }
        /*
         * 抛出异常标识拦截
         */
        throw new RaspBlockException(String.format(BLOCK_MESSAGE_FORMAT, attackInfo.getAttackType()));
    }


    /**
     * 立即返回
     *
     * @param immediately
     * @throws Exception
     */
    public static void returnImmediately(Object immediately) throws Exception {
        // Never returns normally.
        throw new RaspModifyReturnException(immediately);
    }


}
