/*
 * Converts a Packet to a byte frame and back: one type byte, a four-byte big-endian body length,
 * the body in the platform default charset, then a 16-byte trailer. Decoding always reads exactly
 * 16 trailer bytes, so the frame only lines up when the encoder's suffix has that length.
 */
package com.gallelin.core.client.packet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public enum PacketCodec {
    INSTANCE;

    public void encode(DataOutputStream out, Packet packet) throws Exception {
        String content = packet.getContent();
        // Null or empty content writes nothing at all, not even the type byte, so no frame appears
        // on the stream.
        if (content == null || content.length() <= 0) {
            return;
        }
        out.writeByte(packet.getType().getValue());
        byte[] bytes = content.getBytes();
        byte[] suffix = packet.getSuffix();
        // The length is the encoded byte count, not the character count: a one-character "é" body
        // under UTF-8 writes 2.
        out.writeInt(bytes.length);
        out.write(bytes);
        out.write(suffix);
    }

    public Packet decode(DataInputStream inputStream) throws Exception {
        // available() counts only bytes readable without blocking, so with nothing buffered this
        // returns null instead of waiting for a frame.
        if (inputStream.available() <= 0) {
            return null;
        }
        Packet packet = new Packet();
        packet.setType(CommandType.getByType(inputStream.readByte()));
        int length = inputStream.readInt();
        if (length < 0) {
            throw new IOException("Invalid packet length: " + length);
        }
        packet.setLength(length);
        byte[] bs = readBytes(inputStream, length);
        packet.setContent(new String(bs));

        // fixed-size 16-byte digest trailer
        byte[] suffix = new byte[16];
        inputStream.readFully(suffix);
        packet.setSuffix(suffix);
        return packet;
    }

    /**
     * Reads in chunks of at most 8192 bytes so a large declared length is not allocated up front;
     * length 20000 reads 8192, 8192 and 3616 when each read fills the chunk, and 0 returns an
     * empty array.
     */
    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
        byte[] buf = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(buf, 0, Math.min(buf.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
}
