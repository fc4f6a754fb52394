/*
 * Every run reads at most one packet from the daemon connection and looks up the command
 * registered for its type in CoreClientImpl.commandHandlers. It runs that command on the packet
 * content and sends the result back on the same connection as a COMMAND_RESPONSE. Nothing is read
 * while the connection is missing or disconnected.
 */
package com.gallelin.core.task2;

import com.gallelin.core.client.command.Command;
import com.gallelin.core.client.command.CommandResult;
import com.gallelin.core.client.CoreClientImpl;
import com.gallelin.core.client.packet.CommandType;
import com.gallelin.core.client.packet.Packet;
import com.gallelin.core.client.transport.PacketChannel;
import com.gallelin.core.log.LogRecord;
import com.gallelin.core.log.RaspLogger;
import com.gallelin.core.task.RaspTask;

public class PacketReadTask extends RaspTask {

    private final PacketChannel connection;

    @Override
    protected String getTimerName() {
        return "PacketReadTask";
    }


    public PacketReadTask(PacketChannel connection) {
        super(2000, 2000);
        this.connection = connection;
    }

    @Override
    public void execute() throws Throwable {
        if (isConnectionClosed()) {
            return;
        }


        Packet packet = connection.receive();
        if (null == packet) { //没有消息
            return;
        }

        readAndDispatch(packet); //读取到消息后进行处理
    }

    private boolean isConnectionClosed() {
        return null == connection || !connection.isConnected();
    }

    private void readAndDispatch(Packet packet) throws Throwable {
        CommandType type = packet.getType();
        Command command = CoreClientImpl.commandHandlers.get(type);
        if (command == null) {
            // An unregistered type ends the run with this exception, and no response is sent for
            // that packet.
            throw new IllegalArgumentException(String.format("no handle packet. packet type -> [%s]", type));
        }
        RaspLogger.debug("agent receive a command from daemon, command: " + type.toString());
        executePacket(command, packet);
    }


    private void executePacket(Command command, Packet packet) throws Throwable {
        // The result's string form is wrapped in a LogRecord, so the reply travels in the same
        // JSON envelope as log records.
        CommandResult result = command.execute(packet.getContent());
        LogRecord logMessage = new LogRecord(result.toString());
        this.connection.send(logMessage.toJSONString(), CommandType.COMMAND_RESPONSE);
    }
}
