package com.gallelin.core.throttle;

import com.gallelin.core.config.GlobalRaspConfig;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request throttling
 */
public class RequestThrottle {
    private static volatile boolean active = false;
    private static AtomicInteger errorLogCount = new AtomicInteger(0);
    private static AtomicInteger logCount = new AtomicInteger(0);

    /**
     * Check if the error log count has reached maxErrLogCount
     *
     * @return true if limit is exceeded
     */
    public static boolean exceedsErrorLogLimit() {
        // Every call counts itself before comparing, so with getMaxErrLogCount() of 5 the fifth call
        // since the last reset returns true and every later one too.
        return errorLogCount.incrementAndGet() >= GlobalRaspConfig.getInstance().getMaxErrLogCount();
    }

    /**
     * Reset the error log counter
     */
    public static void resetErrorLogCount() {
        errorLogCount.set(0);
    }

    /**
     * 判断第二计数器是否已达到上限
     */
    public static boolean exceedsLogLimit() {
        // Same rule as the first counter but against getMaxLogCount(); it keeps counting until
        // resetLogCount is called.
        return logCount.incrementAndGet() >= GlobalRaspConfig.getInstance().getMaxLogCount();
    }

    /**
     * 重置
     */
    public static void resetLogCount() {
        logCount.set(0);
    }

    /**
     * 设置是否启用
     */
    public static void setActive(boolean active) {
        RequestThrottle.active = active;
    }

    /**
     * 是否需要保护：配置开启且已启用
     */
    public static boolean shouldProtect() {
        // Both the config flag and setActive(true) are needed; either one false turns protection
        // off.
        return GlobalRaspConfig.getInstance().isRateLimitEnabled() && active;
    }
}
