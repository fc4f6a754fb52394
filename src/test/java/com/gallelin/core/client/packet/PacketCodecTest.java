package com.gallelin.core.client.packet;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class PacketCodecTest {

    @Test
    public void encodedPacketsDecodeBackInOrder() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Packet first = new Packet(CommandType.MODULE_CONFIG, "{\"moduleName\":\"M\"}");
        PacketCodec.INSTANCE.encode(out, first);
        PacketCodec.INSTANCE.encode(out, new Packet(CommandType.PING, "hb"));

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Packet decoded = PacketCodec.INSTANCE.decode(in);
        assertEquals(CommandType.MODULE_CONFIG, decoded.getType());
        assertEquals("{\"moduleName\":\"M\"}", decoded.getContent());
        // The length is the content's byte count: {"moduleName":"M"} is 18 ASCII bytes.
        assertEquals(18, decoded.getLength());
        assertArrayEquals(first.getSuffix(), decoded.getSuffix());
        assertEquals(CommandType.PING, PacketCodec.INSTANCE.decode(in).getType());
        // nothing left waiting
        assertNull(PacketCodec.INSTANCE.decode(in));
    }

    @Test
    public void emptyContentWritesNothingAndUnknownTypeDecodesAsNull() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PacketCodec.INSTANCE.encode(new DataOutputStream(bytes), new Packet(CommandType.AGENT_INFO, ""));
        // Empty content produces no frame at all, not an empty one.
        assertEquals(0, bytes.size());

        Packet packet = new Packet(CommandType.AGENT_INFO, "x");
        // bytes is still empty here, so the frame starts at index 0.
        PacketCodec.INSTANCE.encode(new DataOutputStream(bytes), packet);
        byte[] frame = bytes.toByteArray();
        // The first byte carries the type. 99 matches no CommandType, so the packet still decodes
        // but with a null type.
        frame[0] = 99;
        assertNull(PacketCodec.INSTANCE.decode(new DataInputStream(new ByteArrayInputStream(frame))).getType());
    }
}
