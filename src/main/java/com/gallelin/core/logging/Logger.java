/*
 * Common contract of the loggers: log one or several lines, toggle enabled, close.
 */
package com.gallelin.core.logging;

import java.util.List;

public interface Logger {

    void log(String message) throws Exception;

    void logLines(List<String> lines) throws Exception;

    boolean isEnabled();

    void setEnabled(boolean enable);

    void close();
}
