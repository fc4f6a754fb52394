/*
 * Every run gathers the entries from InfoRegistry, serialises them as one JSON object and writes
 * it as an info log line. The task keeps no state of its own.
 */
package com.gallelin.core.task2;

import com.gallelin.core.info.InfoRegistry;
import com.gallelin.core.log.RaspLogger;
import com.gallelin.core.task.RaspTask;
import org.json.JSONObject;

import java.util.LinkedHashMap;

public class JvmInfoTask extends RaspTask {

    public JvmInfoTask() {
        super(30 * 1000, 300 * 1000);
    }

    @Override
    protected String getTimerName() {
        return "JvmInfoTask";
    }

    @Override
    public void execute() throws Throwable {
        String info = collectJvmInfo();
        RaspLogger.info("collect jvm info", info);
    }

    private static String collectJvmInfo() {
        LinkedHashMap<String, Object> info = InfoRegistry.collectInfo();
        return new JSONObject(info).toString();
    }
}
