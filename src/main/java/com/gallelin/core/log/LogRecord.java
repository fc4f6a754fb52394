/*
 * Carries one log event and turns it into a flat JSON string. The three full constructors
 * timestamp the record when it is created and fill exactly one of a string detail, a Throwable or
 * an AttackInfo; the two short ones set only the INFO level, the message and, in one form, the
 * process id. toJSONString writes the shared fields, then picks the detail by level: text or a
 * flattened stack trace for DEBUG, INFO, WARN and ERROR, or an escaped JSON string of the request
 * context and attack data for ATTACK.
 */
package com.gallelin.core.log;

import com.gallelin.api.request.AttackInfo;
import com.gallelin.api.request.Context;
import com.gallelin.api.util.StringUtils;
import org.json.JSONObject;

public class LogRecord {
    private String topic;
    private LogLevel level;
    private int logId;
    private long timestamp;
    private String processId;
    private String thread;
    private int pid;
    private String hostName;
    private String ip;
    private String message;
    private String detail;
    private Throwable throwable;
    private AttackInfo attackInfo;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public LogLevel getLevel() {
        return level;
    }

    public void setLevel(LogLevel level) {
        this.level = level;
    }

    public int getLogId() {
        return logId;
    }

    public void setLogId(int logId) {
        this.logId = logId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getThread() {
        return thread;
    }

    public void setThread(String thread) {
        this.thread = thread;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public AttackInfo getAttackInfo() {
        return attackInfo;
    }

    public void setAttackInfo(AttackInfo attackInfo) {
        this.attackInfo = attackInfo;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }


    /**
     * Leaves topic, host, thread and the rest null and the timestamp 0; org.json's put drops a key
     * whose value is null, so those fields are absent from the JSON.
     */
    public LogRecord(String message) {
        this.level = LogLevel.INFO;
        this.message = message;
    }

    public LogRecord(String message, String processId) {
        this.level = LogLevel.INFO;
        this.message = message;
        this.processId = processId;
    }

    public LogRecord(String topic, LogLevel level, int logId, String processId, String thread, int pid,
                     String hostName, String ip, String message, String detail) {
        this.topic = topic;
        this.level = level;
        this.logId = logId;
        // Set at construction, not at serialization, so ts can be earlier than the attackTime
        // written by buildAttackJson.
        this.timestamp = System.currentTimeMillis();
        this.processId = processId;
        this.thread = thread;
        this.pid = pid;
        this.hostName = hostName;
        this.ip = ip;
        this.message = message;
        this.detail = detail;
    }

    public LogRecord(String topic, LogLevel level, int logId, String processId, String thread, int pid,
                     String hostName, String ip, String message, AttackInfo attackInfo) {
        this.topic = topic;
        this.level = level;
        this.logId = logId;
        this.timestamp = System.currentTimeMillis();
        this.processId = processId;
        this.thread = thread;
        this.pid = pid;
        this.hostName = hostName;
        this.ip = ip;
        this.message = message;
        this.attackInfo = attackInfo;
    }

    public LogRecord(String topic, LogLevel level, int logId, String processId, String thread, int pid,
                     String hostName, String ip, String message, Throwable throwable) {
        this.topic = topic;
        this.level = level;
        this.logId = logId;
        this.timestamp = System.currentTimeMillis();
        this.processId = processId;
        this.thread = thread;
        this.pid = pid;
        this.hostName = hostName;
        this.ip = ip;
        this.message = message;
        this.throwable = throwable;
    }

    /**
     * Needs a non-null level, since the branch below calls equals on it.
     */
    public String toJSONString() {
        JSONObject logJson = new JSONObject();
        logJson.put("msg", this.message);
        logJson.put("hostName", this.hostName);
        logJson.put("ip", this.ip);
        logJson.put("pid", this.pid);
        logJson.put("thread", this.thread);
        logJson.put("processId", this.processId);
        logJson.put("ts", this.timestamp);
        logJson.put("logId", this.logId);
        logJson.put("level", this.level);
        logJson.put("topic", this.topic);

        // A record built with a throwable writes its trace as detail, others their string detail.
        // The ATTACK branch needs a non-null attackInfo with a context, or serialization throws.
        if (!this.level.equals(LogLevel.DEBUG) && !this.level.equals(LogLevel.INFO) && !this.level.equals(LogLevel.WARN)) {
            // ERROR writes the same detail as DEBUG, INFO and WARN; only ATTACK builds a different
            // one.
            if (this.level.equals(LogLevel.ERROR)) {
                logJson.put("detail", this.throwable != null ? throwableToString(this.throwable) : this.detail);
            } else if (this.level.equals(LogLevel.ATTACK)) {
                logJson.put("detail", buildAttackJson());
            }
        } else {
            logJson.put("detail", this.throwable != null ? throwableToString(this.throwable) : this.detail);
        }

        return logJson.toString();
    }

    /**
     * Returns a string, so the outer JSON holds the attack data as one escaped string value rather
     * than a nested object; attackTime is the time of serialization.
     */
    private String buildAttackJson() {
        Context context = this.attackInfo.getContext();
        JSONObject contextJson = new JSONObject();
        contextJson.put("method", context.getMethod());
        contextJson.put("protocol", context.getProtocol());
        contextJson.put("localAddr", context.getLocalAddr());
        contextJson.put("remoteHost", context.getRemoteHost());
        contextJson.put("requestURL", context.getRequestURL());
        contextJson.put("requestURI", context.getRequestURI());
        contextJson.put("contentType", context.getContentType());
        contextJson.put("contentLength", context.getContentLength());
        contextJson.put("characterEncoding", context.getCharacterEncoding());
        contextJson.put("header", context.getHeader());
        contextJson.put("queryString", context.getQueryString());
        contextJson.put("marks", context.getMarks());
        // The request body and, below, the stack trace are each joined with commas into a single
        // string instead of being written as JSON arrays.
        contextJson.put("body", StringUtils.join(context.getBody(), ","));
        JSONObject attackInfoJson = new JSONObject();
        attackInfoJson.put("context", contextJson);
        attackInfoJson.put("metaInfo", this.attackInfo.getMetaInfo());
        attackInfoJson.put("stackTrace", StringUtils.join(this.attackInfo.getStackTrace(), ","));
        attackInfoJson.put("payload", this.attackInfo.getPayload());
        attackInfoJson.put("isBlocked", this.attackInfo.isBlocked());
        attackInfoJson.put("attackType", this.attackInfo.getAttackType());
        attackInfoJson.put("attackTime", System.currentTimeMillis());
        attackInfoJson.put("algorithm", this.attackInfo.getAlgorithm());
        attackInfoJson.put("extend", this.attackInfo.getExtend());
        attackInfoJson.put("level", this.attackInfo.getLevel());
        return attackInfoJson.toString();
    }

    /**
     * Flattens a throwable onto one line, as in "java.io.IOException: x at A.b(A.java:1) [Caused
     * by]: ... at: ...", with frames of causes prefixed "at: " rather than "at ".
     */
    public static StringBuilder throwableToString(Throwable t) {
        StringBuilder sb = new StringBuilder();
        sb.append(t).append(" ");
        for (StackTraceElement element : t.getStackTrace()) {
            sb.append("at ").append(element).append(" ");
        }

        // Walks the cause chain outward until getCause returns null; suppressed exceptions are not
        // written.
        for (Throwable cause = t.getCause(); cause != null; cause = cause.getCause()) {
            sb.append("[Caused by]: ").append(cause).append(" ");
            for (StackTraceElement element : cause.getStackTrace()) {
                sb.append("at: ").append(element).append(" ");
            }
        }

        return sb;
    }
}
