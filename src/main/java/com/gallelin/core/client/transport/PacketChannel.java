/*
 * Describes a connection that sends text tagged with a CommandType, receives decoded Packets, and
 * can be queried for its state and then closed.
 */
package com.gallelin.core.client.transport;

import com.gallelin.core.client.packet.CommandType;
import com.gallelin.core.client.packet.Packet;

public interface PacketChannel {

    void connect() throws Exception;


    void send(String message, CommandType commandType) throws Exception;

    Packet receive() throws Exception;


    boolean isConnected();

    void close() throws Exception;
}
