package com.gallelin.core.client.command;

import com.gallelin.api.listener.RaspHookListener;
import com.gallelin.api.matcher.ClassMatcher;
import com.gallelin.core.client.command.impl.AgentConfigCommand;
import com.gallelin.core.client.command.impl.AgentInfoCommand;
import com.gallelin.core.config.GlobalRaspConfig;
import com.gallelin.core.hook.HookRegistry;
import com.gallelin.core.throttle.RequestThrottle;
import org.junit.After;
import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AgentCommandsTest {

    private final GlobalRaspConfig config = GlobalRaspConfig.getInstance();

    @After
    public void restore() throws Throwable {
        // GlobalRaspConfig is a singleton, so every key a test may change is set back to its
        // default.
        new AgentConfigCommand().execute("{\"blockStatusCode\":302,\"rateLimitEnable\":false,\"rateLimitPercent\":50,\"blockDisable\":false,\"enableCache\":true}");
        HookRegistry.INSTANCE.getClassMatcherMap().clear();
    }

    @Test
    public void configAppliesGivenKeysKeepsTheOthersAndRefusesBlank() throws Throwable {
        AgentConfigCommand command = new AgentConfigCommand();
        CommandResult result = command.execute("{\"blockStatusCode\":403,\"blockDisable\":true,\"enableCache\":false}");
        assertEquals(200, result.getCode());
        assertEquals("code=200;message=success;type=agent_config", result.toString());
        assertEquals(403, config.getBlockStatusCode());
        assertTrue(config.isBlockDisable());
        assertEquals(false, config.getCacheEnabled());
        // no rateLimitPercent given: the ratio stays 50, one call in two
        assertEquals(2, config.getSampleInterval());

        // A blank payload gives 400 and leaves the earlier settings in place.
        assertEquals(400, command.execute("  ").getCode());
        assertEquals(403, config.getBlockStatusCode());
    }

    @Test
    public void rateLimitIsOnInTheListedHoursOnly() throws Throwable {
        // [hour] always covers the current hour. (hour + 12) % 24 never does: for example, 23
        // gives 11.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        AgentConfigCommand command = new AgentConfigCommand();
        command.execute("{\"rateLimitEnable\":true,\"rateLimitTimePeriod\":[" + hour + "]}");
        assertTrue(RequestThrottle.shouldProtect());
        // Only the period changes; rateLimitEnable stays true from the call above, so the hour
        // list alone turns protection off.
        command.execute("{\"rateLimitTimePeriod\":[" + (hour + 12) % 24 + "]}");
        assertFalse(RequestThrottle.shouldProtect());
    }

    @Test
    public void infoListsRegisteredMatchers() throws Throwable {
        ClassMatcher matcher = new ClassMatcher("java.lang.ProcessBuilder").onMethod("start()Ljava/lang/Process;", new RaspHookListener());
        HookRegistry.INSTANCE.getClassMatcherMap().put(matcher.getInternalClassName(), matcher);
        CommandResult result = new AgentInfoCommand().execute(" ");
        assertEquals(200, result.getCode());
        // Class name, then its method signatures in brackets.
        assertEquals("java.lang.ProcessBuilder[start()Ljava/lang/Process;]", result.getMessage());
    }
}
