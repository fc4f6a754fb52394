/*
 * STAND-IN for the control daemon, the server that commands agents. It is not the real daemon:
 * it accepts agents on 127.0.0.1, prints each packet it gets as "<- TYPE content", and sends each
 * line typed on its standard input, "TYPE [content]", to every connected agent. It speaks the
 * project's own Packet, PacketCodec and CommandType.
 *
 *   java -cp target/security-agent.jar stubs/Daemon.java [port]     (port 9888 by default)
 *
 * The codec sends no packet with empty content, so a command typed without content goes out with a
 * single space as its content.
 */

import com.gallelin.core.client.packet.CommandType;
import com.gallelin.core.client.packet.Packet;
import com.gallelin.core.client.packet.PacketCodec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Daemon {

    private static final List<DataOutputStream> agents = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9888;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("daemon stand-in listening on " + server.getLocalSocketAddress());
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread reader = new Thread(() -> read(socket));
                    reader.setDaemon(true);
                    reader.start();
                } catch (Exception e) {
                    System.out.println("accept failed: " + e);
                    return;
                }
            }
        });
        acceptor.start();

        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = stdin.readLine()) != null; ) {
            if (line.trim().isEmpty()) {
                continue;
            }
            int space = line.indexOf(' ');
            String content = space < 0 ? "" : line.substring(space + 1);
            try {
                Packet packet = new Packet(CommandType.valueOf((space < 0 ? line : line.substring(0, space)).trim()),
                        content.isEmpty() ? " " : content);
                send(packet);
            } catch (IllegalArgumentException e) {
                System.out.println("unknown type; one of " + java.util.Arrays.toString(CommandType.values()));
            }
        }
        acceptor.join();
    }

    private static void send(Packet packet) {
        System.out.println("-> " + packet.getType() + " to " + agents.size() + " agent(s)");
        for (DataOutputStream out : agents) {
            try {
                synchronized (out) {
                    PacketCodec.INSTANCE.encode(out, packet);
                    out.flush();
                }
            } catch (Exception e) {
                agents.remove(out);
            }
        }
    }

    private static void read(Socket socket) {
        System.out.println("agent connected from " + socket.getRemoteSocketAddress());
        DataOutputStream out = null;
        try {
            PushbackInputStream peek = new PushbackInputStream(new BufferedInputStream(socket.getInputStream()));
            DataInputStream in = new DataInputStream(peek);
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            agents.add(out);
            for (int b; (b = peek.read()) >= 0; ) {
                // decode returns null when nothing waits, so wait for the first byte here
                peek.unread(b);
                Packet packet = PacketCodec.INSTANCE.decode(in);
                System.out.println("<- " + packet.getType() + " " + packet.getContent());
            }
        } catch (Exception e) {
            System.out.println("agent link failed: " + e);
        } finally {
            agents.remove(out);
            System.out.println("agent disconnected: " + socket.getRemoteSocketAddress());
            try {
                socket.close();
            } catch (Exception ignore) {
            }
        }
    }
}
