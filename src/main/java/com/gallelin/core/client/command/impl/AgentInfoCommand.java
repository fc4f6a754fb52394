/*
 * Reports the hook registry's class matchers by appending each matcher's text in map iteration
 * order, with no separator between them. A null map yields an empty message, and the command
 * always answers success.
 */
package com.gallelin.core.client.command.impl;

import com.gallelin.api.matcher.ClassMatcher;
import com.gallelin.core.client.command.Command;
import com.gallelin.core.client.command.CommandResult;
import com.gallelin.core.client.packet.CommandType;
import com.gallelin.core.hook.HookRegistry;

import java.util.Map;

/**
 * Obtain information related to the {@link ClassMatcher}
 */
public class AgentInfoCommand implements Command {
    @Override
    public CommandType getType() {
        return CommandType.AGENT_INFO;
    }

    @Override
    public CommandResult execute(String args) throws Throwable {
        // The argument string is not used; the output is built fresh on each call.
        StringBuilder builder = new StringBuilder();
        Map<String, ClassMatcher> classMatchers = HookRegistry.INSTANCE.getClassMatcherMap();
        if (classMatchers != null) {
            for (Map.Entry<String, ClassMatcher> entry : classMatchers.entrySet()) {
                builder.append(entry.getValue().toString());
            }
        }
        return CommandResult.success(builder.toString(), getType());
    }
}
