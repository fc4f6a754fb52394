package com.gallelin.core.log;

import com.gallelin.api.log.RaspLog;
import com.gallelin.api.request.AttackInfo;
import com.gallelin.core.logging.ClientLogger;
import com.gallelin.core.logging.ConsoleLogger;
import com.gallelin.core.logging.FileLogger;
import com.gallelin.core.logging.Logger;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * A static front for agent logging: calls forward to one QueueRaspLog once init has run and are
 * dropped otherwise, while a separate list holds output sinks for file, console and an optional
 * client. Sinks are not fed by the logging calls here; findAvailableSink returns the first enabled
 * one, and addSink puts the client sink at the head so it wins when enabled. close closes every
 * sink and sets both the list and the logger to null, after which init, addSink or
 * findAvailableSink throw NullPointerException on the list.
 */
public class RaspLogger {
    private static volatile QueueRaspLog logger = null;
    private static FileLogger fileSink = null;
    private static ConsoleLogger consoleSink = null;
    private static ClientLogger clientSink = null;
    private static volatile LinkedList<Logger> sinks = new LinkedList<>();

    /**
     * A second call replaces the logger and the file and console fields but appends two more
     * sinks, so the list then holds both pairs.
     */
    public synchronized static void init(BlockingQueue<LogRecord> queue, String logFilePath, String processId) {
        logger = new QueueRaspLog(queue, processId);
        fileSink = new FileLogger(logFilePath);
        consoleSink = new ConsoleLogger();
        sinks.add(fileSink);
        sinks.add(consoleSink);
    }

    public synchronized static void addSink(ClientLogger clientLogger) {
        clientSink = clientLogger;
        // Put at the head of the list, so findAvailableSink checks it before the file and console
        // sinks.
        sinks.addFirst(clientLogger);
    }

    public synchronized static Logger findAvailableSink() {
        // Returns the first non-null sink whose isEnabled is true, or null when none is.
        for (int i = 0; i < sinks.size(); i++) {
            Logger logger = sinks.get(i);
            if (logger != null && logger.isEnabled()) {
                return logger;
            }
        }
        return null;
    }

    /**
     * Null before init and after close; each static forwarder below checks for that before
     * delegating.
     */
    public static RaspLog getLogger() {
        return logger;
    }

    public synchronized static void close() {
        if (sinks != null) {
            for (Logger sink : sinks) {
                sink.close();
            }
            sinks.clear();
            sinks = null;
        }
        logger = null;
    }

    public static void flushSinks() throws Exception {
        // Reads the file sink's lines and passes them to the client sink only when both exist and
        // are enabled; otherwise nothing happens.
        if (fileSink != null && fileSink.isEnabled()) {
            List<String> lines = fileSink.readLines();
            if (clientSink != null && clientSink.isEnabled()) {
                clientSink.logLines(lines);
            }
        }
    }


    public static void attack(AttackInfo attackInfo) {
        if (logger != null) {
            logger.attack(attackInfo);
        }
    }

    public static void debug(String message) {
        if (logger != null) {
            logger.debug(message);
        }
    }

    public static void debug(String message, String detail) {
        if (logger != null) {
            logger.debug(message, detail);
        }
    }

    public static void info(String message) {
        if (logger != null) {
            logger.info(message);
        }
    }

    public static void info(String message, String detail) {
        if (logger != null) {
            logger.info(message, detail);
        }
    }

    public static void info(int logId, String message) {
        if (logger != null) {
            logger.info(logId, message);
        }
    }

    public static void info(int logId, String message, String detail) {
        if (logger != null) {
            logger.info(logId, message, detail);
        }
    }

    public static void warn(String message) {
        if (logger != null) {
            logger.warn(message);
        }
    }

    public static void warn(int logId, String message, String detail) {
        if (logger != null) {
            logger.warn(logId, message, detail);
        }
    }

    public static void warn(String message, String detail) {
        if (logger != null) {
            logger.warn(message, detail);
        }
    }

    public static void warn(String message, Throwable t) {
        if (logger != null) {
            // Only the throwable's message is kept, as a string detail, so no stack trace is
            // logged; a null t throws NullPointerException once a logger exists.
            logger.warn(message, t.getMessage());
        }
    }

    public static void error(String message, Throwable t) {
        if (logger != null) {
            // Unlike warn above, passes the Throwable itself, so the ERROR record carries the full
            // flattened trace.
            logger.error(message, t);
        }
    }
}
