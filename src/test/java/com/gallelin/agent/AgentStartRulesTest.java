package com.gallelin.agent;

import com.gallelin.core.client.transport.PacketChannel;
import com.gallelin.core.client.transport.SocketPacketChannel;
import com.gallelin.core.config.RaspAgentConfig;
import com.gallelin.core.interceptor.InterceptorRegistry;
import com.gallelin.core.log.LogRecord;
import com.gallelin.core.log.RaspLogger;
import com.gallelin.core.logging.ClientLogger;
import com.gallelin.core.logging.ConsoleLogger;
import com.gallelin.core.logging.FileLogger;
import com.gallelin.core.task2.LogSendTask;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class AgentStartRulesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void agentArgumentBecomesConfigMap() {
        // Pairs are split on commas and only the first '='. Surrounding spaces are trimmed, and an
        // entry without '=' is dropped, so "bad" leaves three keys.
        Map<String, String> configs = AgentMain.parseArgs("raspHome=/opt/rasp, daemonPort=9900,bad,key=a=b");
        assertEquals("/opt/rasp", configs.get("raspHome"));
        assertEquals("9900", configs.get("daemonPort"));
        assertEquals("a=b", configs.get("key"));
        assertEquals(3, configs.size());
        assertTrue(AgentMain.parseArgs(null).isEmpty());
        assertEquals("a=b", RaspAgentConfig.toConfigure(configs).getKey());
        // no built-in key stands in for a missing one
        assertNull(RaspAgentConfig.toConfigure(AgentMain.parseArgs("raspHome=/opt/rasp,key= ")).getKey());
    }

    @Test
    public void interceptorRefusesUnsupportedJavaVersion() throws Exception {
        String version = System.getProperty("java.specification.version");
        // Pretends to run on a version the interceptor refuses. finally restores the real value
        // for every later test.
        System.setProperty("java.specification.version", "25");
        try {
            InterceptorRegistry.run();
            fail("Java 25 was accepted");
        } catch (RuntimeException e) {
            assertEquals("Interceptor: JavaVersionInterceptor, Cause by: Java Version 25 Not Support.", e.getMessage());
        } finally {
            System.setProperty("java.specification.version", version);
        }
        // With the real version back, the same check passes.
        InterceptorRegistry.run();
    }

    @Test
    public void channelReceivesNullWhenNothingWaitsAndClosesWhenDaemonLeaves() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SocketPacketChannel channel = new SocketPacketChannel("127.0.0.1", server.getLocalPort());
            channel.connect();
            Socket daemon = server.accept();
            // With nothing sent, receive answers null instead of blocking.
            assertNull(channel.receive());
            assertTrue(channel.isConnected());
            daemon.close();
            // Gives the daemon's close time to reach this end before reading.
            Thread.sleep(100);
            try {
                channel.receive();
                fail("a closed daemon went unnoticed");
            } catch (IOException expected) {
                assertFalse(channel.isConnected());
            }
        }
    }

    @Test
    public void logsGoToClientThenFileThenConsole() throws Exception {
        // RaspLogger is static, so init resets it. With only the file sink registered, the file is
        // chosen.
        RaspLogger.init(new LinkedBlockingQueue<LogRecord>(), new File(temp.getRoot(), "rasp.log").getPath(), "p");
        assertTrue(RaspLogger.findAvailableSink() instanceof FileLogger);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SocketPacketChannel channel = new SocketPacketChannel("127.0.0.1", server.getLocalPort());
            channel.connect();
            RaspLogger.addSink(new ClientLogger(channel));
            // A connected client sink takes precedence over the file.
            assertTrue(RaspLogger.findAvailableSink() instanceof ClientLogger);
            channel.close();
        }
        // Once its channel is closed, the client sink is passed over and the file is chosen again.
        FileLogger file = (FileLogger) RaspLogger.findAvailableSink();
        file.setEnabled(false);
        assertTrue(RaspLogger.findAvailableSink() instanceof ConsoleLogger);
        // Re-enabled because the file sink lives on in the static logger for other tests.
        file.setEnabled(true);
    }

    @Test
    public void logSendMovesTheRestOfABatchToTheFallbackSink() throws Throwable {
        LinkedBlockingQueue<LogRecord> queue = new LinkedBlockingQueue<LogRecord>();
        RaspLogger.init(queue, new File(temp.getRoot(), "rasp.log").getPath(), "p");
        List<String> received = new ArrayList<String>();
        // Added first, as the fallback. The sink added after it fails every send, and the test
        // expects it to be tried first.
        ClientLogger fallback = new ClientLogger(channel(received, false));
        RaspLogger.addSink(fallback);
        RaspLogger.addSink(new ClientLogger(channel(received, true)));
        RaspLogger.info("one");
        RaspLogger.info("two");
        RaspLogger.info("three");
        LogSendTask task = new LogSendTask(queue);
        try {
            task.execute();
        } finally {
            task.cancel();
            // Disabled so this sink stops receiving in later tests that share the static logger.
            fallback.setEnabled(false);
        }
        // All three records end up at the fallback, including those after the failed send, in the
        // order they were logged.
        assertEquals(3, received.size());
        assertTrue(received.get(2).contains("\"msg\":\"three\""));
    }

    /**
     * A channel whose send either records the text or always throws IOException. isConnected
     * answers true, and every other method answers null.
     */
    private static PacketChannel channel(List<String> received, boolean failing) {
        return (PacketChannel) Proxy.newProxyInstance(PacketChannel.class.getClassLoader(),
                new Class<?>[]{PacketChannel.class}, (proxy, method, args) -> {
                    if (method.getName().equals("send")) {
                        if (failing) {
                            throw new IOException("link down");
                        }
                        received.add((String) args[0]);
                    }
                    return method.getName().equals("isConnected") ? Boolean.TRUE : null;
                });
    }
}
