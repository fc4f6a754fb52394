/*
 * Asks the module manager to flush, passing false when the argument is exactly the string true and
 * true for anything else, including null or blank input.
 */
package com.gallelin.core.client.command.impl;

import com.gallelin.api.util.StringUtils;
import com.gallelin.core.client.command.Command;
import com.gallelin.core.client.command.CommandResult;
import com.gallelin.core.client.packet.CommandType;
import com.gallelin.core.module.ModuleManager;

/**
 * Flush module
 */
public class ModuleFlushCommand implements Command {

    private final ModuleManager moduleManager;

    public ModuleFlushCommand(ModuleManager moduleManager) {
        this.moduleManager = moduleManager;
    }

    @Override
    public CommandType getType() {
        return CommandType.MODULE_FLUSH;
    }

    @Override
    public CommandResult execute(String args) throws Throwable {
        boolean flushAll = false;
        // Only the exact lowercase string true sets flushAll; values such as TRUE or padded text
        // leave it false.
        if (StringUtils.isNotBlank(args) && "true".equals(args)) {
            flushAll = true;
        }
        moduleManager.flush(!flushAll);
        return CommandResult.success("success", getType());
    }
}
