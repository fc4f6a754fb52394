package com.gallelin.core.module;

import com.gallelin.TestSupport;
import com.gallelin.api.Module;
import com.gallelin.api.matcher.ClassMatcher;
import com.gallelin.api.matcher.MethodMatcher;
import com.gallelin.core.client.command.impl.ModuleActivateCommand;
import com.gallelin.core.client.command.impl.ModuleConfigCommand;
import com.gallelin.core.client.command.impl.ModuleFlushCommand;
import com.gallelin.core.client.command.impl.ModuleFrozenCommand;
import com.gallelin.core.config.GlobalRaspConfig;
import com.gallelin.core.config.RaspAgentConfig;
import com.gallelin.core.hook.HookManager;
import com.gallelin.core.hook.HookRegistry;
import com.gallelin.core.util.ReflectionUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ModuleCommandsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File moduleDir;
    private ModuleManager manager;

    /**
     * Each test starts from a fresh temporary raspHome whose module folder holds only
     * sample-1.0.jar, loaded once by reloadModules.
     */
    @Before
    public void loadSampleModule() throws Exception {
        moduleDir = new File(temp.getRoot(), "module");
        TestSupport.moduleJar(moduleDir, "sample-1.0.jar", "1.0", SampleModule.class);
        RaspAgentConfig config = RaspAgentConfig.toConfigure(Collections.singletonMap("raspHome", temp.getRoot().getPath()));
        manager = new ModuleManager(config, TestSupport.instrumentation());
        manager.reloadModules();
    }

    /**
     * HookRegistry.INSTANCE is static, so its class matchers are cleared here as well as the
     * modules unloaded; otherwise hooks from one test would still be registered in the next.
     */
    @After
    public void unload() {
        manager.unloadAll();
        HookRegistry.INSTANCE.getClassMatcherMap().clear();
    }

    private ModuleHolder sample() {
        return manager.getModule("SampleModule");
    }

    /**
     * Relies on SampleModule registering a single class matcher, with ProcessBuilder.start() keyed
     * by its JVM method descriptor.
     */
    private String invokeId() {
        ClassMatcher matcher = sample().getMatchers().iterator().next();
        MethodMatcher methodMatcher = matcher.getMethodMatcherMap().get("start()Ljava/lang/Process;");
        return methodMatcher.getInvokeId();
    }

    private static Object field(Module module, String name) {
        return ReflectionUtils.getFieldValue(module.getClass(), name, module);
    }

    @Test
    public void loadsJarModuleWithResourcesAndValuesInjected() throws Exception {
        ModuleHolder holder = sample();
        assertNotNull(holder);
        Module module = holder.getModule();
        // loaded from the jar, not from the test classpath
        assertNotSame(SampleModule.class, module.getClass());
        // These are the @RaspValue defaults: action 1 and the two words rm and curl.
        assertEquals(1, field(module, "action"));
        assertEquals(2, ((Set<?>) field(module, "words")).size());
        assertSame(GlobalRaspConfig.getInstance(), field(module, "raspConfig"));
        assertSame(ModuleManager.contextHolder, field(module, "context"));
        assertTrue(((String) field(module, "metaInfo")).contains("Module-Version=1.0"));
        // init ran through the injected watcher: the hook is registered and enabled
        assertTrue(HookRegistry.INSTANCE.getClassMatcherMap().containsKey("java/lang/ProcessBuilder"));
        assertNotNull(HookManager.getInstance().getListener(invokeId()));
        // a resource the jar lacks comes from the parent loader
        assertTrue(holder.getLoader().getResources("com/gallelin/TestSupport.class").hasMoreElements());
    }

    @Test
    public void frozenAndActivateSwitchTheModuleHooks() throws Throwable {
        // The same invoke id is checked in both states: frozen removes its listener, activate puts
        // it back.
        String invokeId = invokeId();
        assertEquals(200, new ModuleFrozenCommand(manager).execute("SampleModule").getCode());
        assertNull(HookManager.getInstance().getListener(invokeId));
        assertEquals(200, new ModuleActivateCommand(manager).execute("SampleModule").getCode());
        assertNotNull(HookManager.getInstance().getListener(invokeId));
    }

    @Test
    public void configSetsRaspValueAndRefusesUnknownModule() throws Throwable {
        ModuleConfigCommand command = new ModuleConfigCommand(manager);
        // Values arrive as JSON and are converted to each field's type: 100 to a long, 0.25 to a
        // float, a one-element array to a Set.
        assertEquals(200, command.execute("{\"moduleName\":\"SampleModule\",\"parameters\":[{\"name\":\"action\",\"value\":0},"
                + "{\"name\":\"words\",\"value\":[\"wget\"]},{\"name\":\"maxLength\",\"value\":100},"
                + "{\"name\":\"ratio\",\"value\":0.25}]}").getCode());
        Module module = sample().getModule();
        assertEquals(0, field(module, "action"));
        assertEquals(100L, field(module, "maxLength"));
        assertEquals(0.25f, field(module, "ratio"));
        assertEquals(Collections.singleton("wget"), field(module, "words"));
        // Changing parameters leaves the module enabled.
        assertTrue(sample().isEnabled());
        // An unknown module name gives code 400, not an exception.
        assertEquals(400, command.execute("{\"moduleName\":\"Nope\",\"parameters\":[]}").getCode());
    }

    @Test
    public void moduleWhoseInitFailsIsTakenOutWithItsHooks() throws Throwable {
        // The broken jar sits next to the loaded sample; the forced flush loads it, its init
        // throws, and the module must be dropped.
        TestSupport.moduleJar(moduleDir, "broken-1.0.jar", "1.0", BrokenModule.class);
        new ModuleFlushCommand(manager).execute("true");
        assertNull(manager.getModule("BrokenModule"));
        // The gc() matcher stays in HookRegistry; only its listener is gone, and the sample module
        // outlives the failure.
        MethodMatcher gc = HookRegistry.INSTANCE.getClassMatcherMap().get("java/lang/Runtime").getMethodMatcherMap().get("gc()V");
        assertNull(HookManager.getInstance().getListener(gc.getInvokeId()));
        assertNotNull(sample());
    }

    @Test
    public void flushTrueReloadsEveryJarAndOtherwiseOnlyChangedOnes() throws Throwable {
        Module before = sample().getModule();
        // A blank argument is a soft flush: the unchanged sample jar keeps its loaded instance.
        new ModuleFlushCommand(manager).execute(" ");
        assertSame(before, sample().getModule());
        // a jar named without a version is listed too
        new File(moduleDir, "notes.jar").createNewFile();
        // With "true" every jar is reloaded, so the sample gets a new instance although its jar
        // did not change.
        new ModuleFlushCommand(manager).execute("true");
        assertNotSame(before, sample().getModule());
    }

    @Test
    public void softFlushLoadsRebuiltJarAndKeepsHighestVersion() throws Throwable {
        // Two newer jars of the same module appear; a soft flush must keep only the highest
        // version, 1.1 over 1.0.5 and 1.0.
        TestSupport.moduleJar(moduleDir, "sample-1.1.jar", "1.1", SampleModule.class);
        TestSupport.moduleJar(moduleDir, "sample-1.0.5.jar", "1.0.5", SampleModule.class);
        new ModuleFlushCommand(manager).execute(" ");
        assertEquals("sample-1.1.jar", sample().getFile().getName());
        assertTrue(sample().getMetaInfo().contains("Module-Version=1.1"));
    }
}
