package com.gallelin.core.hook;

import com.gallelin.api.ProcessController;
import com.gallelin.api.exception.RaspBlockException;
import com.gallelin.api.listener.RaspHookListener;
import com.gallelin.api.matcher.ClassMatcher;
import com.gallelin.api.matcher.MethodMatcher;
import com.gallelin.boot.Bridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * HookTarget woven by the real transformer, in a loader that applies it to the class bytes.
 */
public class WeavingTest {

    private static final String GREET = "greet(Ljava/lang/String;I)Ljava/lang/String;";
    private static final String TWICE = "twice(J)J";
    private static final String FAIL = "fail(Ljava/lang/String;)V";

    /**
     * JUnit makes a new instance per test, so each test has a fresh matcher, loader and woven
     * class, and bodyRan starts false each time.
     */
    private final ClassMatcher classMatcher = new ClassMatcher(HookTarget.class.getName());
    private Class<?> target;

    public static class Recorder extends RaspHookListener {
        Object[] enterArgs;
        Object enterThis;
        Object exitReturn;
        Object exitThis;

        @Override
        public void atEnter(Object[] args, Object that) {
            enterArgs = args.clone();
            enterThis = that;
        }

        @Override
        public void atExit(Object returnObject, Object[] args, Object that) {
            exitReturn = returnObject;
            exitThis = that;
        }
    }

    /**
     * Only HookTarget is defined here, from transformed bytes. Every other class comes from the
     * parent, so Bridge, HookManager and the listeners are the ones the test uses.
     */
    private class WeavingLoader extends ClassLoader {
        WeavingLoader() {
            super(WeavingTest.class.getClassLoader());
        }

        @Override
        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.equals(HookTarget.class.getName())) {
                return super.loadClass(name, resolve);
            }
            // Defining the same name twice in one loader fails, so a class already defined here is
            // returned.
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) {
                return loaded;
            }
            String internalName = name.replace('.', '/');
            try (InputStream in = getResourceAsStream(internalName + ".class")) {
                byte[] bytes = new byte[in.available()];
                new java.io.DataInputStream(in).readFully(bytes);
                // The transformer is given the internal name with slashes, as it would be for a
                // real class load.
                byte[] woven = new HookTransformer().transform(this, internalName, null, null, bytes);
                return defineClass(name, woven, 0, woven.length);
            } catch (Exception e) {
                throw new ClassNotFoundException(name, e);
            }
        }
    }

    @Before
    public void installHandler() {
        Bridge.setHandler(HookManager.getInstance());
        HookRegistry.INSTANCE.getClassMatcherMap().put(classMatcher.getInternalClassName(), classMatcher);
    }

    @After
    public void clear() {
        HookRegistry.INSTANCE.getClassMatcherMap().clear();
        Bridge.setHandler(null);
    }

    /**
     * onMethod puts the method on the matcher, which decides what gets woven. Registering its
     * invoke id lets HookManager find the listener at run time.
     */
    private void hook(String sign, RaspHookListener listener, boolean modifyArgs, boolean modifyReturn) throws Exception {
        classMatcher.onMethod(sign, listener, modifyArgs, modifyReturn);
        MethodMatcher matcher = classMatcher.getMethodMatcherMap().get(sign);
        HookManager.getInstance().register(matcher.getInvokeId(), listener);
    }

    private Object call(String name, Object that, Object... args) throws Throwable {
        // Loaded on first use, after the test's hooks are set, because weaving happens once when
        // the class is defined.
        if (target == null) {
            target = new WeavingLoader().loadClass(HookTarget.class.getName());
        }
        // The first method with that name is taken; HookTarget has no overloads.
        for (Method method : target.getMethods()) {
            if (method.getName().equals(name)) {
                try {
                    return method.invoke(that, args);
                } catch (InvocationTargetException e) {
                    // Unwrapped so tests catch the exception the body or listener threw.
                    throw e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Object newTarget() throws Throwable {
        // Calling twice first loads the woven class, so target is set before its constructor is
        // looked up.
        call("twice", null, 0L);
        return target.getDeclaredConstructor().newInstance();
    }

    @Test
    public void enterAndExitSeeArgumentsThisAndReturnValue() throws Throwable {
        Recorder greet = new Recorder();
        Recorder twice = new Recorder();
        hook(GREET, greet, false, false);
        hook(TWICE, twice, false, false);
        Object that = newTarget();

        // greet repeats the name: "bob" twice gives "bobbob".
        assertEquals("bobbob", call("greet", that, "bob", 2));
        assertArrayEquals(new Object[]{"bob", 2}, greet.enterArgs);
        assertSame(that, greet.enterThis);
        assertEquals("bobbob", greet.exitReturn);
        assertSame(that, greet.exitThis);
        // The matcher is marked once its method has been woven.
        assertTrue(classMatcher.getMethodMatcherMap().get(GREET).isTransform());

        assertEquals(42L, call("twice", null, 21L));
        assertArrayEquals(new Object[]{21L}, twice.enterArgs);
        // twice is static, so the listener sees a null this.
        assertNull(twice.enterThis);
        assertEquals(42L, twice.exitReturn);
    }

    @Test
    public void blockReachesTheCallerBeforeTheBody() throws Throwable {
        hook(GREET, new RaspHookListener() {
            @Override
            public void atEnter(Object[] args, Object that) {
                throw new RaspBlockException("blocked");
            }
        }, false, false);
        Object that = newTarget();
        try {
            call("greet", that, "bob", 1);
            fail("the block did not reach the caller");
        } catch (RaspBlockException expected) {
            // bodyRan is read from the woven class, not HookTarget in this loader. A block at
            // entry leaves it false.
            assertFalse((Boolean) target.getField("bodyRan").get(null));
        }
    }

    @Test
    public void aThrowReachesAtExceptionExitAndTheCaller() throws Throwable {
        final Throwable[] seen = new Throwable[1];
        hook(FAIL, new RaspHookListener() {
            @Override
            public void atExceptionExit(Throwable e) {
                seen[0] = e;
            }
        }, false, false);
        try {
            call("fail", null, "broken");
            fail("the throw did not reach the caller");
        } catch (IllegalStateException expected) {
            assertEquals("broken", expected.getMessage());
            // The listener sees the very throwable the caller gets.
            assertSame(expected, seen[0]);
        }
    }

    @Test
    public void listenerReplacesTheReturnValue() throws Throwable {
        hook(GREET, new RaspHookListener() {
            @Override
            public void atEnter(Object[] args, Object that) throws Exception {
                // Replacing the value at entry skips the body. This needs modifyReturn true.
                ProcessController.returnImmediately("short");
            }
        }, false, true);
        hook(TWICE, new RaspHookListener() {
            @Override
            public void atExit(Object returnObject, Object[] args, Object that) throws Exception {
                ProcessController.returnImmediately((Long) returnObject + 1);
            }
        }, false, true);
        Object that = newTarget();
        assertEquals("short", call("greet", that, "bob", 1));
        assertFalse((Boolean) target.getField("bodyRan").get(null));
        // atExit sees 42 and replaces it with 43.
        assertEquals(43L, call("twice", null, 21L));
    }

    @Test
    public void listenerChangesTheArguments() throws Throwable {
        hook(GREET, new RaspHookListener() {
            @Override
            public void atEnter(Object[] args, Object that) {
                // With modifyArgs true, writes to args reach the body: "alice" once instead of
                // "bob" three times.
                args[0] = "alice";
                args[1] = 1;
            }
        }, true, false);
        assertEquals("alice", call("greet", newTarget(), "bob", 3));
    }
}
