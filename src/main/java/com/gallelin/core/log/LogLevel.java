/*
 * Severity of a LogRecord; toJSONString picks the detail format from it, with ATTACK carrying
 * request and attack data instead of text.
 */
package com.gallelin.core.log;

public enum LogLevel {
    DEBUG,
    INFO,
    WARN,
    ATTACK,
    ERROR
}
