/*
 * Every run sends a prebuilt heartbeat as a PING. Any exception from that send is taken as a lost
 * connection, so the task reconnects, logs the new connection, repeats the cached middleware
 * version report and flushes the log sinks.
 */
package com.gallelin.core.task2;

import com.gallelin.core.client.packet.CommandType;
import com.gallelin.core.client.transport.PacketChannel;
import com.gallelin.core.config.RaspAgentConfig;
import com.gallelin.core.log.LogRecord;
import com.gallelin.core.log.RaspLogger;
import com.gallelin.core.task.RaspTask;

public class ReconnectTask extends RaspTask {

    private final PacketChannel connection;
    private final String heartbeatMessage;

    @Override
    protected String getTimerName() {
        return "ReconnectTask";
    }

    public ReconnectTask(PacketChannel connection, RaspAgentConfig raspAgentConfig) {
        super(30 * 1000, 30 * 1000);
        this.connection = connection;

        LogRecord logRecord = new LogRecord("heatbeat", raspAgentConfig.getProcessId());
        // The heartbeat is serialised once here, so every heartbeat carries the same process id
        // text.
        this.heartbeatMessage = logRecord.toJSONString();
    }

    @Override
    public void execute() throws Throwable {
        try {
            // send a heartbeat request to keep the connection alive
            connection.send(heartbeatMessage, CommandType.PING);
        } catch (Exception e) {

            // 重新连接 socket
            connection.connect();
            // If connect throws, the report and flush below are skipped and the exception leaves
            // execute.
            RaspLogger.info("java agent connect to daemon success", connection.toString());
            // after restore success, report again
            WebVersionDetectorTask.reportVersions();
            RaspLogger.flushSinks(); //写日志消息
        }
    }

}
