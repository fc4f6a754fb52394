/*
 * Base for periodic background jobs: each instance owns a daemon Timer and schedules itself on it
 * with a fixed delay and period. run wraps execute with a thread-local counter and sends any
 * Throwable to handleError, which logs sparingly and stops the task after too many failures.
 */
package com.gallelin.core.task;

import com.gallelin.core.log.RaspLogger;
import com.gallelin.core.util.ThreadLocalCounter;

import java.util.Timer;
import java.util.TimerTask;

public abstract class RaspTask extends TimerTask {

    private int errorCount = 0;
    private static final int ERROR_LOG_INTERVAL = 10;
    private int maxErrorCount = 100;
    /**
     * The field initializer calls the abstract getTimerName before the subclass constructor runs,
     * so implementations must not depend on their own instance fields.
     */
    private Timer timer = new Timer(getTimerName(), true);
    private long delay;
    private long period;

    /**
     * 创建任务
     *
     * @param delay  延迟时间
     * @param period 定时时间
     */
    public RaspTask(long delay, long period) {
        this.delay = delay;
        this.period = period;
    }

    /**
     * 定时器名称
     */
    protected abstract String getTimerName();

    /**
     * 启动定时器
     */
    protected void start() {
        if (timer != null) {
            try {
                timer.schedule(this, delay, period);
            } catch (IllegalStateException e) {
                // Starting an already scheduled task is ignored; any other IllegalStateException
                // propagates.
                if (e.getMessage().contains("Task already scheduled or cancelled")) {
                    // 已调度或已取消的任务，忽略
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * 停止定时器
     */
    protected void stop() {
        onStop();
        if (timer != null) {
            cancel();
            timer.cancel();
        }
    }

    /**
     * 线程运行方法
     */
    @Override
    public final void run() {
        ThreadLocalCounter.INSTANCE.increment();
        try {
            execute();
        } catch (Throwable e) {
            handleError(e);
        } finally {
            ThreadLocalCounter.INSTANCE.decrement();
        }
    }

    /**
     * 执行任务
     */
    protected abstract void execute() throws Throwable;

    /**
     * 停止时调用的回调方法
     */
    public void onStop() {
    }

    /**
     * 处理异常的方法
     */
    protected void handleError(Throwable t) {
        // 每10次执行异常打印一次执行异常
        if (errorCount % ERROR_LOG_INTERVAL == 0) {
            // Logging happens when the count is 0, 10, 20 and so on, so the 1st, 11th and 21st
            // failures are logged; successes never reset the count, so the 100th failure overall
            // stops the task.
            RaspLogger.error(String.format("rasp task[%s] run error, errorCount: %d",
                    getTimerName(), errorCount), t);
        }
        errorCount = errorCount + 1;
        if (errorCount >= maxErrorCount) {
            stop();
            RaspLogger.error(String.format("rasp task[%s] over max err cnt: %d",
                    getTimerName(), maxErrorCount), t);
        }
    }
}
