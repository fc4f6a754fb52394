/*
 * Keeps the on/off flag for loggers, volatile so every thread sees the latest value.
 */
package com.gallelin.core.logging;

public abstract class AbstractLogger implements Logger {

    protected volatile boolean enabled = true;

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
