/*
 * Looks for known middleware by checking every loaded class name against DetectorRegistry and
 * asking the matching detector for a version. Each version is recorded by middleware name,
 * together with the running Java version, and then the whole map is logged. The map is static and
 * never cleared, so entries from earlier runs remain. ReconnectTask calls reportVersions to repeat
 * the last results after a reconnect.
 */
package com.gallelin.core.task2;

import com.gallelin.core.detector.DetectorRegistry;
import com.gallelin.core.detector.MiddlewareDetector;
import com.gallelin.core.log.RaspLogger;
import com.gallelin.core.task.RaspTask;
import org.json.JSONObject;

import java.lang.instrument.Instrumentation;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class WebVersionDetectorTask extends RaspTask {
    private final Instrumentation instrumentation;
    private static final String UNKNOWN_VERSION = "unknown";

    // 检测到的结果缓存
    // key 是中间件名称，value 是检测到的版本号
    // e.g. "Tomcat" -> "8.5.72"
    private static final Map<String, String> detectedVersions = new ConcurrentHashMap<>();

    public WebVersionDetectorTask(Instrumentation instrumentation) {
        super(30 * 1000, TimeUnit.DAYS.toMillis(1));
        this.instrumentation = instrumentation;

    }

    @Override
    protected String getTimerName() {
        return "WebVersionDetectorTask";
    }


    /**
     * 执行 Web 版本检测逻辑
     */
    @Override
    protected void execute() throws Throwable {
        // 遍历当前 JVM 中所有已加载的类
        for (Class<?> clazz : instrumentation.getAllLoadedClasses()) {
            if (null == clazz) {
                continue;
            }

            // 直接用类名作为注册表查询的 key
            final String clazzName = clazz.getName();
            // Several classes may map to detectors that share a name; the last one met in the
            // loaded-class array wins.
            MiddlewareDetector detector = DetectorRegistry.getDetectors().get(clazzName);
            if (detector == null) {
                // 该类名没有对应的 Detector，直接跳过
                continue;
            }

            String middlewareName = detector.getName();
            String version;
            try {
                // 调用该框架的 Detector 进行版本检测
                version = detector.detectVersion(clazz);
            } catch (Exception e) {
                // 为了记录可能未知的版本
                version = UNKNOWN_VERSION;
            }

            // A detector that throws still leaves an entry, marked unknown, so that middleware is
            // still reported as present.
            detectedVersions.put(middlewareName, version);
        }

        detectedVersions.put("Java", getJavaVersion());
        reportVersions();
    }

    private String getJavaVersion() {
        return System.getProperty("java.version");
    }

    /**
     * 静态方法：将最终结果上报
     */
    public static void reportVersions() {
        // The map is empty only until execute first reaches its end, since execute adds the Java
        // entry.
        if(detectedVersions.size() > 0) {
            RaspLogger.info("middleware version detector ", JSONObject.valueToString(detectedVersions));
        }
    }

}
