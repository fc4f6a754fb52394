/*
 * Prints each line to standard output; close does nothing because no resource is held.
 */
package com.gallelin.core.logging;

import java.util.List;

public class ConsoleLogger extends AbstractLogger {

    @Override
    public void log(String line) throws Exception {
        System.out.println(line);
    }

    @Override
    public void logLines(List<String> lines) throws Exception {
        for (String line : lines) {
            System.out.println(line);
        }
    }

    @Override
    public void close() {

    }
}
