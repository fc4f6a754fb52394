/*
 * Implements RaspLog by turning each call into a LogRecord through LogFactory and offering it to a
 * shared BlockingQueue, tagged with the processId given at construction. Calls without a log id
 * use CODE_2000 and calls without detail pass an empty string. offer never blocks: when a bounded
 * queue is full it returns false, the result is ignored and the record is lost.
 */
package com.gallelin.core.log;

import com.gallelin.api.log.RaspLog;
import com.gallelin.api.request.AttackInfo;

import java.util.concurrent.BlockingQueue;

public class QueueRaspLog implements RaspLog {
    private static final int DEFAULT_LOG_ID = LogCodes.CODE_2000;
    private BlockingQueue<LogRecord> queue;
    private String processId;

    public QueueRaspLog(BlockingQueue<LogRecord> queue, String processId) {
        this.queue = queue;
        this.processId = processId;
    }


    @Override
    public void attack(AttackInfo attackInfo) {
        enqueue(attackInfo);
    }

    @Override
    public void debug(String message) {
        enqueue(LogLevel.DEBUG, DEFAULT_LOG_ID, message);
    }

    @Override
    public void debug(String message, String detail) {
        enqueue(LogLevel.DEBUG, DEFAULT_LOG_ID, message, detail);
    }

    @Override
    public void info(String message) {
        enqueue(LogLevel.INFO, DEFAULT_LOG_ID, message);
    }

    @Override
    public void info(int logId, String message) {
        enqueue(LogLevel.INFO, logId, message);
    }

    @Override
    public void info(String message, String detail) {
        enqueue(LogLevel.INFO, DEFAULT_LOG_ID, message, detail);
    }

    @Override
    public void info(int logId, String message, String detail) {
        enqueue(LogLevel.INFO, logId, message, detail);
    }


    @Override
    public void warn(String message) {
        enqueue(LogLevel.WARN, DEFAULT_LOG_ID, message);
    }

    @Override
    public void warn(String message, String detail) {
        enqueue(LogLevel.WARN, DEFAULT_LOG_ID, message, detail);
    }

    @Override
    public void warn(int logId, String message, String detail) {
        enqueue(LogLevel.WARN, logId, message, detail);
    }

    @Override
    public void warn(String message, Throwable t) {
        // Creates a WARN record holding a throwable; toJSONString writes its trace as detail.
        enqueue(LogLevel.WARN, DEFAULT_LOG_ID, message, t);
    }

    @Override
    public void error(String message) {
        enqueue(LogLevel.ERROR, DEFAULT_LOG_ID, message);
    }

    /**
     * The throwable is stored in the record, and toJSONString writes its flattened trace as
     * detail.
     */
    @Override
    public void error(String message, Throwable t) {
        enqueue(LogLevel.ERROR, DEFAULT_LOG_ID, message, t);
    }

    /**
     * Passes an empty string rather than null so the record keeps a detail key, since org.json
     * drops keys with null values.
     */
    private void enqueue(LogLevel level, int logId, String msg) {
        enqueue(level, logId, msg, "");
    }

    private void enqueue(LogLevel level, int logId, String msg, String detail) {
        LogRecord record = LogFactory.newEntry(level, logId, processId, msg, detail);
        queue.offer(record);
    }

    private void enqueue(LogLevel level, int logId, String msg, Throwable t) {
        LogRecord record = LogFactory.newEntry(level, logId, processId, msg, t);
        queue.offer(record);
    }

    private void enqueue(AttackInfo attackInfo) {
        LogRecord record = LogFactory.newEntry(LogLevel.ATTACK, DEFAULT_LOG_ID, processId, attackInfo);
        queue.offer(record);
    }
}
