/*
 * Once a day this task resets the request throttle's log counters, then scans every class the JVM
 * has loaded through the instrumentation handle. The scan counts three things: classes under the
 * product's package prefix, module classes that implement Module, and loaded classes named exactly
 * like RaspHookListener. Three or more of the last kind, each from its own class loader, are
 * reported as a memory leak in a warning.
 */
package com.gallelin.core.task2;

import com.gallelin.api.Module;
import com.gallelin.api.listener.RaspHookListener;
import com.gallelin.core.log.RaspLogger;
import com.gallelin.core.task.RaspTask;
import com.gallelin.core.throttle.RequestThrottle;
import org.json.JSONObject;

import java.lang.instrument.Instrumentation;
import java.util.concurrent.TimeUnit;

public class DailyScheduledTask extends RaspTask {

    private final Instrumentation instrumentation;
    private static final String listenerClassName = RaspHookListener.class.getName();
    private static final String raspPackagePrefix = "com.gallelin.";
    private static final String modulePackagePrefix = "com.gallelin.module.";


    public DailyScheduledTask(Instrumentation instrumentation) {
        // The first argument is one day minus the milliseconds already elapsed in the current
        // hour. At 25 minutes past any hour it is 86,400,000 − 1,500,000 = 84,900,000 ms.
        super(TimeUnit.DAYS.toMillis(1) - System.currentTimeMillis() % TimeUnit.HOURS.toMillis(1), TimeUnit.DAYS.toMillis(1));
        this.instrumentation = instrumentation;
    }

    @Override
    protected String getTimerName() {
        return "DailyScheduledTask";
    }

    @Override
    public void execute() throws Throwable {

        // 每日重置计数
        RequestThrottle.resetErrorLogCount();
        RequestThrottle.resetLogCount();

        //每日统计 JVM 已加载的 galleLin 类数量，
        //RaspHookListener 被加载 3 次及以上时上报内存泄漏
        countLoadedClasses();

    }

    private void countLoadedClasses() {
        int totalRaspClazzCount = 0;
        int raspModuleClassCount = 0;
        int raspCoreJarCount = 0;
        for (Class<?> clazz : instrumentation.getAllLoadedClasses()) {
            String className = clazz.getName();
            if (className.startsWith(raspPackagePrefix)) {
                totalRaspClazzCount++;
                if (className.startsWith(modulePackagePrefix) && Module.class.isAssignableFrom(clazz)) {
                    raspModuleClassCount++;
                }
            }

            // This is an exact name match, not a prefix match, so each class loader that holds its
            // own copy of the listener class adds one.
            if (listenerClassName.equals(className)) {
                raspCoreJarCount++;
            }
        }

        if (raspCoreJarCount >= 3) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("raspClassCnt", totalRaspClazzCount);
            jsonObject.put("raspModuleClassCnt", raspModuleClassCount);
            jsonObject.put("raspCoreJarCnt", raspCoreJarCount);

            RaspLogger.warn("rasp memory leak", jsonObject.toString());
        }
    }
}
