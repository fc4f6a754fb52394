package com.gallelin.core.client.transport;

import com.gallelin.core.client.packet.CommandType;
import com.gallelin.core.client.packet.Packet;
import com.gallelin.core.client.packet.PacketCodec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * PacketChannel over a TCP socket to the control daemon. An I/O failure closes the socket, so
 * isConnected() turns false until connect() succeeds again.
 */
public class SocketPacketChannel implements PacketChannel {

    /**
     * Without a timeout, an unreachable daemon could hold up init for the system's default connect
     * time.
     */
    private static final int CONNECT_TIMEOUT_MS = 3000;

    private final String host;
    private final int port;

    private Socket socket;
    private PushbackInputStream peekStream;
    private DataInputStream in;
    private DataOutputStream out;

    public SocketPacketChannel(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public synchronized void connect() throws Exception {
        // Closing first means a reconnect never leaves an old socket open.
        close();
        Socket newSocket = new Socket();
        try {
            newSocket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
        } catch (IOException e) {
            // Closes the unconnected socket so a failed attempt keeps no descriptor.
            newSocket.close();
            throw e;
        }
        // The pushback stream lets peek put a byte back so the decoder still reads it.
        peekStream = new PushbackInputStream(new BufferedInputStream(newSocket.getInputStream()));
        in = new DataInputStream(peekStream);
        out = new DataOutputStream(new BufferedOutputStream(newSocket.getOutputStream()));
        // Assigned last, so isConnected stays false until the streams are ready.
        socket = newSocket;
    }

    @Override
    public synchronized void send(String message, CommandType commandType) throws Exception {
        if (!isConnected()) {
            throw new IOException("not connected to " + this);
        }
        try {
            PacketCodec.INSTANCE.encode(out, new Packet(commandType, message));
            out.flush();
        } catch (IOException e) {
            // After a failed write the stream state is unknown, so the channel is closed and must
            // reconnect.
            close();
            throw e;
        }
    }

    /**
     * Null when nothing waits; a daemon that has closed its end closes this channel.
     */
    @Override
    public synchronized Packet receive() throws Exception {
        if (!isConnected()) {
            return null;
        }
        try {
            // available() counts bytes already buffered, so the socket wait in peek happens only
            // when the buffer is empty.
            if (in.available() <= 0 && !peek()) {
                return null;
            }
            return PacketCodec.INSTANCE.decode(in);
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    /**
     * Waits a millisecond for a byte and puts it back; false when none came.
     */
    private boolean peek() throws IOException {
        // A 1 ms timeout makes the read return almost at once when nothing waits.
        socket.setSoTimeout(1);
        try {
            int b = peekStream.read();
            if (b < 0) {
                // -1 is end of stream, meaning the daemon has closed its side.
                throw new EOFException("daemon closed the connection " + this);
            }
            peekStream.unread(b);
            return true;
        } catch (SocketTimeoutException e) {
            return false;
        } finally {
            // 0 restores blocking reads with no timeout for the decoder.
            socket.setSoTimeout(0);
        }
    }

    @Override
    public synchronized boolean isConnected() {
        return socket != null && !socket.isClosed();
    }

    @Override
    public synchronized void close() throws Exception {
        if (socket != null) {
            try {
                socket.close();
            } finally {
                // Set to null even if close throws, so isConnected still turns false.
                socket = null;
            }
        }
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
