/*
 * Triggers agent removal by loading the agent main class through this class's own loader and
 * invoking its declared static uninstall method by reflection.
 */
package com.gallelin.core.client.command.impl;

import com.gallelin.core.client.command.Command;
import com.gallelin.core.client.command.CommandResult;
import com.gallelin.core.client.packet.CommandType;
import com.gallelin.core.log.RaspLogger;

import java.lang.reflect.Method;

/**
 * Uninstall agent
 */
public class AgentUninstallCommand implements Command {

    private static final String AGENT_MAIN_CLASS = "com.gallelin.agent.AgentMain";

    private static final String UNINSTALL_ERROR_MESSAGE = "execute uninstall method error";

    @Override
    public CommandType getType() {
        return CommandType.AGENT_UNINSTALL;
    }

    @Override
    public CommandResult execute(String args) throws Throwable {
        try {
            Method method = this.getClass().getClassLoader()
                    .loadClass(AGENT_MAIN_CLASS)
                    .getDeclaredMethod("uninstall");
            // setAccessible allows the call even when uninstall is not public; invoke with a null
            // receiver works because the method is static.
            method.setAccessible(true);
            method.invoke(null);
        } catch (Exception e) {
            RaspLogger.error(UNINSTALL_ERROR_MESSAGE, e);
            return CommandResult.error(UNINSTALL_ERROR_MESSAGE, getType());
        }
        return CommandResult.success("success", getType());
    }

}
