/*
 * Moves queued log records to an output sink in batches. Each run drains up to 49 records from the
 * shared queue, picks the first available sink from RaspLogger and writes each record as JSON.
 * When a write fails, that sink is switched off and the same record is retried once on the next
 * available sink; later records move to that sink because the disabled one is skipped. Records
 * taken from the queue are never put back, so any that cannot be written are lost.
 */
package com.gallelin.core.task2;

import com.gallelin.core.log.LogRecord;
import com.gallelin.core.log.RaspLogger;
import com.gallelin.core.logging.Logger;
import com.gallelin.core.task.RaspTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class LogSendTask extends RaspTask {

    private static final int MAX_BATCH_SIZE = 50;  // 最大连续处理次数
    private static final long POLL_TIMEOUT_MS = 500L;
    private final BlockingQueue<LogRecord> logQueue;

    public LogSendTask(BlockingQueue<LogRecord> logQueue) {
        super(2000, 5000);
        this.logQueue = logQueue;
    }

    @Override
    protected String getTimerName() {
        return "LogSendTask";
    }

    @Override
    public void execute() throws Throwable {
         List<LogRecord> batch = drainQueue(); //从队列中拿消息

        if (batch.isEmpty()) {
            return;
        }

        Logger logSink = RaspLogger.findAvailableSink();
        if (null == logSink) {
            // Returning here drops the batch that was already drained.
            return;
        }

        sendMessages(batch, logSink); //发送消息
    }

    private void sendMessages(List<LogRecord> batch, Logger logSink) {
        for (LogRecord event : batch) {
            // Once the sink is disabled, the rest of the batch goes to the next available sink;
            // with none left, those records are dropped, not requeued.
            if (null == event) {
                continue;
            }
            if (!logSink.isEnabled() && null == (logSink = RaspLogger.findAvailableSink())) {
                return;
            }

            String json;
            try {
                json = event.toJSONString();
            } catch (Exception e) {
                // A record that can't be serialised is dropped; the sink stays as it is.
                RaspLogger.error("consumer message error", e);
                continue;
            }
            try {
                logSink.log(json);
            } catch (Exception e) {
                handleSendFailure(logSink, json, e);
            }
        }
    }

    /**
     * Reassigning logSink here does not change the caller's sink. The caller notices the disabled
     * sink on its next record and looks up a new one.
     */
    private static void handleSendFailure(Logger logSink, String output, Exception e) {
        if (logSink.isEnabled()) {
            logSink.setEnabled(false);
        }
        RaspLogger.error("consumer message error", e);
        logSink = RaspLogger.findAvailableSink();
        if (null == logSink) {
            return;
        }

        retrySend(logSink, output);
    }

    private static void retrySend(Logger logSink, String output) {
        try {
            logSink.log(output);
        } catch (Exception retryException) {
            // A second failure escapes execute as an unchecked exception, so the records still
            // left in the batch are not sent.
            throw new RuntimeException(retryException);
        }
    }

    private List<LogRecord> drainQueue() {
        List<LogRecord> batch = new ArrayList<>(20);
        try {
            int loopCount = 0;
            LogRecord event;
            // The pre-increment stops the loop after 49 records, not 50. Each poll waits up to 500
            // ms, so an empty queue ends the drain after one wait.
            while (++loopCount < MAX_BATCH_SIZE && (event = logQueue.poll(POLL_TIMEOUT_MS, TimeUnit.MILLISECONDS)) != null) {
                batch.add(event);
            }
        } catch (Exception e) {
            handleError(e);
        }
        return batch;
    }
}
