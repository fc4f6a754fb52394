package com.gallelin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Test helpers: an Instrumentation that sees no loaded class, and module jars built from test
 * classes.
 */
public class TestSupport {

    public static Instrumentation instrumentation() {
        return (Instrumentation) Proxy.newProxyInstance(TestSupport.class.getClassLoader(),
                new Class<?>[]{Instrumentation.class}, (proxy, method, args) -> {
                    // Tests that scan loaded classes see none.
                    if (method.getName().equals("getAllLoadedClasses")) {
                        return new Class<?>[0];
                    }
                    // Boolean methods answer false; every other method returns null, so void calls
                    // do nothing.
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
    }

    /**
     * A module jar holding the given classes (with their nested classes) and a service entry for
     * the first one; the version goes into the manifest.
     */
    public static File moduleJar(File dir, String fileName, String version, Class<?>... classes) throws Exception {
        dir.mkdirs();
        File jar = new File(dir, fileName);
        Manifest manifest = new Manifest();
        // java.util.jar writes no main attributes unless Manifest-Version is set.
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Module-Version", version);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            out.putNextEntry(new JarEntry("META-INF/services/com.gallelin.api.Module"));
            // The service entry names the first class, so classes must not be empty.
            out.write(classes[0].getName().getBytes(StandardCharsets.UTF_8));
            for (Class<?> clazz : classes) {
                addClass(out, clazz);
                // Anonymous classes $1, $2, ... are taken until the first missing number; named
                // nested classes are not.
                for (int i = 1; ; i++) {
                    String nested = clazz.getName().replace('.', '/') + "$" + i + ".class";
                    if (TestSupport.class.getClassLoader().getResource(nested) == null) {
                        break;
                    }
                    addClass(out, nested);
                }
            }
        }
        return jar;
    }

    private static void addClass(JarOutputStream out, Class<?> clazz) throws Exception {
        addClass(out, clazz.getName().replace('.', '/') + ".class");
    }

    private static void addClass(JarOutputStream out, String resource) throws Exception {
        out.putNextEntry(new JarEntry(resource));
        try (InputStream in = TestSupport.class.getClassLoader().getResourceAsStream(resource)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
