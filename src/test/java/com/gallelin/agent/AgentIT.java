package com.gallelin.agent;

import com.gallelin.core.client.packet.CommandType;
import com.gallelin.core.client.packet.Packet;
import com.gallelin.core.client.packet.PacketCodec;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts a child JVM with the packaged agent against a daemon in this test.
 */
public class AgentIT {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The application the agent is started on.
     */
    public static class Application {
        /**
         * args[0] is how long the application sleeps, in milliseconds. It has to outlast the whole
         * exchange with the agent.
         */
        public static void main(String[] args) throws Exception {
            Thread.sleep(Long.parseLong(args[0]));
        }
    }

    @Test
    public void agentAnswersCommandsAndUninstallClosesTheLink() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is handed to the agent as
        // daemonPort. The backlog of 1 is enough for the single agent.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // accept gives up after 20 s, so a child that never connects fails the test instead of
            // hanging it.
            server.setSoTimeout(20000);
            String agent = new File("target/security-agent.jar").getAbsolutePath() + "=raspHome=" + temp.getRoot()
                    + ",daemonPort=" + server.getLocalPort();
            Process application = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-javaagent:" + agent,
                    "-cp", "target/test-classes", Application.class.getName(), "12000").inheritIO().start();
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(20000);
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());

                // The content is a single space because empty content makes encode write nothing
                // (see PacketCodecTest).
                PacketCodec.INSTANCE.encode(out, new Packet(CommandType.AGENT_INFO, " "));
                Packet response = next(in, CommandType.COMMAND_RESPONSE);
                assertTrue(response.getContent(), response.getContent().contains("code=200;message=;type=agent_info"));

                PacketCodec.INSTANCE.encode(out, new Packet(CommandType.AGENT_UNINSTALL, " "));
                // After uninstall, every packet is skipped until the agent closes the link. EOF is
                // the only way out; a 20 s read timeout fails the test.
                try {
                    while (true) {
                        next(in, null);
                    }
                } catch (EOFException closed) {
                    // the agent closed the link
                }
            }
            assertTrue("the application did not end with its main", application.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, application.exitValue());
        }
    }

    /**
     * Reads packets, blocking, until one of the type (any type for null).
     */
    private static Packet next(DataInputStream in, CommandType type) throws Exception {
        while (true) {
            // Peeks one byte so a closed link surfaces as EOFException. Left to itself, decode
            // returns null at end of input. reset hands the byte back to decode.
            in.mark(1);
            if (in.read() < 0) {
                throw new EOFException();
            }
            in.reset();
            Packet packet = PacketCodec.INSTANCE.decode(in);
            if (type == null || packet.getType() == type) {
                return packet;
            }
        }
    }
}
