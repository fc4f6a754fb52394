package com.gallelin.core.client;

import com.gallelin.boot.Bridge;
import com.gallelin.core.client.command.Command;
import com.gallelin.core.client.command.impl.AgentConfigCommand;
import com.gallelin.core.client.command.impl.AgentInfoCommand;
import com.gallelin.core.client.command.impl.AgentUninstallCommand;
import com.gallelin.core.client.command.impl.ModuleActivateCommand;
import com.gallelin.core.client.command.impl.ModuleConfigCommand;
import com.gallelin.core.client.command.impl.ModuleFlushCommand;
import com.gallelin.core.client.command.impl.ModuleFrozenCommand;
import com.gallelin.core.client.packet.CommandType;
import com.gallelin.core.client.transport.PacketChannel;
import com.gallelin.core.client.transport.SocketPacketChannel;
import com.gallelin.core.config.RaspAgentConfig;
import com.gallelin.core.hook.HookManager;
import com.gallelin.core.hook.HookTransformer;
import com.gallelin.core.info.InfoRegistry;
import com.gallelin.core.interceptor.InterceptorRegistry;
import com.gallelin.core.log.LogRecord;
import com.gallelin.core.log.RaspLogger;
import com.gallelin.core.logging.ClientLogger;
import com.gallelin.core.module.ModuleManager;
import com.gallelin.core.task.TaskManager;

import java.lang.instrument.Instrumentation;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Starts the agent's parts in order, and stops them again.
 */
public class CoreClientImpl implements CoreClient {

    /**
     * Static, so every instance shares it; close clears it.
     */
    public static Map<CommandType, Command> commandHandlers = new ConcurrentHashMap<CommandType, Command>();

    private volatile boolean init = false;
    private Instrumentation instrumentation;
    private HookTransformer transformer;
    private PacketChannel channel;
    private ModuleManager moduleManager;

    @Override
    public synchronized void init(RaspAgentConfig config, Instrumentation inst) throws Exception {
        // refuses an unsupported environment before anything starts
        InterceptorRegistry.run();
        // RaspLogger and TaskManager share this same queue.
        BlockingQueue<LogRecord> queue = new LinkedBlockingQueue<LogRecord>();
        RaspLogger.init(queue, config.getLogFilePath(), config.getProcessId());
        InfoRegistry.init();

        channel = new SocketPacketChannel(config.getDaemonIp(), config.getDaemonPort());
        try {
            channel.connect();
        } catch (Exception e) {
            // ReconnectTask tries again every 30 s
            RaspLogger.warn("connect to daemon failed: " + channel, e);
        }
        // Added even when the connect failed, because the channel may connect later.
        RaspLogger.addSink(new ClientLogger(channel));

        instrumentation = inst;
        transformer = new HookTransformer();
        // true lets the transformer retransform classes that are already loaded.
        inst.addTransformer(transformer, true);
        // Installed after the transformer: until then, woven methods reach Bridge and run
        // unchanged.
        Bridge.setHandler(HookManager.getInstance());

        moduleManager = new ModuleManager(config, inst);
        // Modules load after the handler is installed, so the hooks they register are served at
        // once.
        moduleManager.reloadModules();

        Command[] commands = {new AgentConfigCommand(), new AgentInfoCommand(), new AgentUninstallCommand(),
                new ModuleActivateCommand(moduleManager), new ModuleConfigCommand(moduleManager),
                new ModuleFlushCommand(moduleManager), new ModuleFrozenCommand(moduleManager)};
        for (Command command : commands) {
            // A later command of the same type replaces an earlier one.
            commandHandlers.put(command.getType(), command);
        }

        TaskManager.start(channel, config, inst, queue);
        // Set last, so an exception anywhere above leaves isInit false.
        init = true;
    }

    @Override
    public boolean isInit() {
        return init;
    }

    /**
     * Undoes init; parts that never started are passed over.
     */
    @Override
    public synchronized void close() throws Exception {
        // Cleared first, so isInit is false while teardown runs.
        init = false;
        TaskManager.close();
        commandHandlers.clear();
        // The null checks matter because close also runs after a failed init.
        if (moduleManager != null) {
            moduleManager.unloadAll();
        }
        // The handler is cleared before the transformer is removed; classes already woven keep
        // calling Bridge, which then lets them run unchanged.
        Bridge.setHandler(null);
        if (transformer != null) {
            instrumentation.removeTransformer(transformer);
        }
        if (channel != null) {
            channel.close();
        }
        RaspLogger.close();
        InfoRegistry.clear();
    }
}
