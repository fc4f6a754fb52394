package com.gallelin.api;

import com.gallelin.api.annotation.RaspResource;
import com.gallelin.api.log.RaspLog;
import com.gallelin.api.matcher.ClassWatcher;
import com.gallelin.api.request.AttackInfo;
import com.gallelin.api.request.AttackLevelEnum;
import com.gallelin.api.request.Context;
import com.gallelin.boot.SecurityStateKeeper;

/**
 * 抽象模块
 *
 */
public abstract class AbstractModule implements Module {

    @Override
    public abstract void init();

    @Override
    public void destroy() throws Throwable {

    }

    @RaspResource
    public ClassWatcher moduleEventWatcher;

    @RaspResource
    public ThreadLocal<Context> context;

    @RaspResource
    public RaspLog logger;

    @RaspResource
    public RaspConfig raspConfig;

    @RaspResource
    public String metaInfo;

    /**
     * 执行动作：记录攻击日志，action 为 1 时阻断，小于 0 时忽略
     *
     * @param action
     * @param context
     * @param payload
     * @param algorithm
     * @param extendMessage
     * @param attackType
     * @param level
     */
    public void doAction(final int action, Context context, String payload, String algorithm, String extendMessage, String attackType, AttackLevelEnum level) throws Exception {
        // A negative action turns the check off: nothing is logged and the call goes on.
        if (action < 0) {
            return;
        }
        // Any action other than 1, including 0, logs the attack without blocking; so does action 1
        // while blocking is switched off (AGENT_CONFIG "blockDisable").
        boolean blocked = action == 1 && !SecurityStateKeeper.isBlockDisable();
        AttackInfo attackInfo = new AttackInfo.Builder()
                .setContext(context)
                .setMetaInfo(metaInfo)
                .setPayload(payload)
                .setBlocked(blocked)
                .setAlgorithm(algorithm)
                .setAttackType(attackType)
                .setExtend(extendMessage)
                .setLevel(level).build();
        // Logging comes first because the block call always throws, so nothing after it runs.
        logger.attack(attackInfo);
        if (blocked) {
            //立即阻断
            ProcessController.throwsImmediatelyAndSendResponse(attackInfo, raspConfig);
        }
    }
}
