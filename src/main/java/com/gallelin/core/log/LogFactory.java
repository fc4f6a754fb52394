/*
 * Builds LogRecords under the topic rasp-agent, stamping each with the calling thread's name, the
 * OS process id, the host name and the local IP alongside the caller's level, id, configured
 * process id and payload. Each overload feeds one of LogRecord's detail, throwable or attack-info
 * constructors, and the attack form passes an empty message.
 */
package com.gallelin.core.log;

import com.gallelin.api.request.AttackInfo;
import com.gallelin.core.util.NetworkUtils;
import com.gallelin.core.util.SystemInfo;

public class LogFactory {
    private static final String TOPIC = "rasp-agent";


    protected static LogRecord newEntry(LogLevel level, int logId, String processId, String msg, String detail) {
        return new LogRecord(TOPIC, level, logId, processId, getThreadName(), SystemInfo.getProcessId(),
                SystemInfo.getHostName(), NetworkUtils.getLocalIp(), msg, detail);
    }

    protected static LogRecord newEntry(LogLevel level, int logId, String processId, String msg, Throwable throwable) {
        return new LogRecord(TOPIC, level, logId, processId, getThreadName(), SystemInfo.getProcessId(),
                SystemInfo.getHostName(), NetworkUtils.getLocalIp(), msg, throwable);
    }

    protected static LogRecord newEntry(LogLevel level, int logId, String processId, AttackInfo attackInfo) {
        return new LogRecord(TOPIC, level, logId, processId, getThreadName(), SystemInfo.getProcessId(),
                SystemInfo.getHostName(), NetworkUtils.getLocalIp(), "",
                attackInfo);
    }

    /**
     * Read when the record is built, so it names the thread that logged rather than any thread
     * that later reads the record.
     */
    private static String getThreadName() {
        return Thread.currentThread().getName();
    }
}
