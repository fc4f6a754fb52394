/*
 * Contract for a client that is started with agent config and instrumentation, checked for
 * readiness, then closed.
 */
package com.gallelin.core.client;

import com.gallelin.core.config.RaspAgentConfig;

import java.lang.instrument.Instrumentation;

public interface CoreClient {
    void init(RaspAgentConfig config, Instrumentation instrumentation) throws Exception;

    boolean isInit();

    void close() throws Exception;
}
