/*
 * Enables every detection module whose class simple name equals the argument string exactly. When
 * no module matches, nothing changes and success is still returned.
 */
package com.gallelin.core.client.command.impl;

import com.gallelin.core.client.command.Command;
import com.gallelin.core.client.command.CommandResult;
import com.gallelin.core.client.packet.CommandType;
import com.gallelin.core.module.ModuleHolder;
import com.gallelin.core.module.ModuleManager;

/**
 * Enable the detection module.
 */
public class ModuleActivateCommand implements Command {

    private final ModuleManager moduleManager;

    public ModuleActivateCommand(ModuleManager moduleManager) {
        this.moduleManager = moduleManager;
    }

    @Override
    public CommandType getType() {
        return CommandType.MODULE_ACTIVE;
    }

    @Override
    public CommandResult execute(String args) throws Throwable {
        for (ModuleHolder holder : moduleManager.getModules()) {
            // Matching uses the simple class name without its package and is case-sensitive.
            if (holder.getModule().getClass().getSimpleName().equals(args)) {
                moduleManager.enableModule(holder);
            }
        }
        return CommandResult.success("success", CommandType.MODULE_ACTIVE);
    }

}
