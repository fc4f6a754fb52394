/*
 * Sends log lines over a PacketChannel as AGENT_LOG packets and drops them silently while the
 * channel is missing or disconnected. isEnabled reports false in that state too, so callers that
 * check it first skip the work.
 */
package com.gallelin.core.logging;

import com.gallelin.core.client.packet.CommandType;
import com.gallelin.core.client.transport.PacketChannel;

import java.util.List;

public class ClientLogger extends AbstractLogger {

    private PacketChannel client;

    public ClientLogger(PacketChannel client) {
        this.client = client;
    }

    @Override
    public void log(String line) throws Exception {
        sendLine(line);
    }

    @Override
    public void logLines(List<String> lines) throws Exception {
        if (isConnected()) {
            for (String line : lines) {
                sendLine(line);
            }
        }
    }

    @Override
    public void close() {
        if (isConnected()) {
            try {
                // Any error from closing is swallowed, so close never throws to its caller.
                client.close();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean isEnabled() {
        return super.isEnabled() && isConnected();
    }

    private void sendLine(String line) throws Exception {
        if (isConnected()) {
            client.send(line, CommandType.AGENT_LOG);
        }
    }

    private boolean isConnected() {
        // A null channel counts as disconnected, so every method becomes a no-op instead of
        // throwing.
        return client != null && client.isConnected();
    }
}
