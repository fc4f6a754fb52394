/*
 * A URLClassLoader for module jars that looks in its own URLs before the parent's. It hands class
 * names matched by ClassFilter regexes to another loader, and it decrypts classes in the module
 * package before defining them. loadClass tries these in order: matching filters, classes this
 * loader has already loaded, decryption for module-prefixed names when a key is set, its own URLs,
 * the thread's loader from ContextClassLoaderHolder, and last the parent delegation.
 */
package com.gallelin.core.loader;

import com.gallelin.api.util.StringUtils;
import com.gallelin.core.log.RaspLogger;
import com.gallelin.core.util.AesDecryptor;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;

/**
 * 可解密模块类的URL类加载器
 */
public class DecryptingClassLoader extends URLClassLoader {
    /**
     * Names starting with this prefix take the decryption path when a key is set;
     * com.gallelin.module.Foo matches, com.gallelin.api.Foo does not.
     */
    private static final String MODULE_PACKAGE_PREFIX = "com.gallelin.module.";

    /**
     * Checked in array order before any other lookup in loadClass; a null or empty array skips
     * this delegation.
     */
    private final ClassFilter[] filters;

    /**
     * A null or blank key turns decryption off, so module classes load through findClass like any
     * other class.
     */
    private final String decryptKey;

    /**
     * 创建实例
     */
    public DecryptingClassLoader(final URL[] urls, final String decryptKey, final ClassFilter... filters) {
        super(urls);
        this.decryptKey = decryptKey;
        this.filters = filters;
    }

    /**
     * look up the resource in own urls first, otherwise use the parent lookup
     *
     * @param name
     * @return URL
     */
    @Override
    public URL getResource(String name) {
        // findResource searches only this loader's URLs, so a copy in the module jar hides one the
        // parent could see.
        URL url  = findResource(name);
        if (null != url) {
            return url;
        }
        return super.getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        // Own resources first, like getResource; the parent lookup when the module has none.
        Enumeration<URL> resources =  findResources(name);
        // A non-empty result of our own is returned alone, with no parent copies merged in; an
        // empty one falls through to the parent.
        if (resources.hasMoreElements()) {
            return resources;
        }
        return super.getResources(name);
    }

    @Override
    protected synchronized Class<?> loadClass(String javaClassName, boolean resolve) throws ClassNotFoundException {

        // 如果类名匹配指定的过滤器，则优先从过滤器指定的类加载器中加载
        if(filters != null && filters.length != 0) {
            // check filter
            for (final DecryptingClassLoader.ClassFilter filter : filters) {
                // Filters that don't match are skipped; the first matching filter whose loader
                // succeeds supplies the class.
                if (!filter.matches(javaClassName)) {
                    continue;
                }

                final ClassLoader loader = filter.loader;
                // A failure in the filter's loader is swallowed, so later filters and the normal
                // lookup below still get a chance.
                try {
                    // 从过滤器指定的类加载器中加载
                    return loader.loadClass(javaClassName);
                } catch (Exception cause) {
                    // ignore...
                }
            }
        }

        // 如果已经加载则直接返回
        Class<?> loadedClass = findLoadedClass(javaClassName);
        // Reached only when no filter supplied the class; returning the existing class avoids
        // defining the same name twice, which defineClass rejects with a LinkageError.
        if (loadedClass != null) {
            return loadedClass;
        }

        // 模块包下的类需解密后再定义
        if (StringUtils.isNotBlank(decryptKey) && javaClassName != null && javaClassName.startsWith(MODULE_PACKAGE_PREFIX)) {
            // The decrypted class, or null, is returned directly; the lookups below are not tried
            // for these names.
            return defineDecryptedClass(javaClassName);
        }
        // 先从自身路径查找，失败后依次尝试线程持有的类加载器和父加载器
        try {
            // findClass reads the class bytes from this loader's own URLs as they are, with no
            // decryption.
            Class<?> loadClass = findClass(javaClassName);
            if(resolve) {
                resolveClass(loadClass);
            }
            return loadClass;
        } catch (final Exception cause) {
            try {
                // Class.forName with a null loader uses the bootstrap loader, so a thread with no
                // holder entry still gets a lookup here.
                return Class.forName(javaClassName, resolve, ContextClassLoaderHolder.getLoader());
            } catch (final Exception ce) {
                // The parent-first delegation comes last; if it throws ClassNotFoundException,
                // that reaches the caller.
                return super.loadClass(javaClassName, resolve);
            }
        }
    }

    private Class<?> defineDecryptedClass(String className) {
        // Maps the class name to a resource path, so com.gallelin.module.Foo becomes
        // com/gallelin/module/Foo.class; getResource searches this loader's own URLs first.
        URL url = getResource(className.replace('.', '/').concat(".class"));
        if (url == null) {
            return null;
        }
        BufferedInputStream is = null;
        try {
            is = new BufferedInputStream(url.openStream());
            byte[] bytes = new byte[is.available()];
            is.read(bytes);
            bytes = AesDecryptor.decrypt(bytes, decryptKey);
            // A null result from AesDecryptor.decrypt leaves nothing to define.
            if (bytes == null) {
                return null;
            }
            // This loader defines the class, so the class's own dependencies also resolve through
            // these filters and fallbacks.
            return defineClass(className, bytes, 0, bytes.length);
        } catch (Exception e) {
            // Any read, decrypt or define failure is logged and turned into a null result.
            RaspLogger.warn("decrypt class: " + className, e);
            return null;
        } finally {
            // Closing in finally releases the stream on every path; an error from close is ignored
            // because the result is already decided.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * 类过滤器
     */
    public static class ClassFilter {

        /**
         * Each pattern is tested with String.matches, so it must match the whole class name; with
         * no patterns the filter never matches.
         */
        private final Collection<String> patterns = new ArrayList<String>();

        private final ClassLoader loader;

        /**
         * 创建类过滤器
         * @param loader      类加载器
         * @param patterns    类名正则校验规则
         */
        ClassFilter(
                final ClassLoader loader,
                final String... patterns) {

            // Null or empty varargs leave the pattern list empty.
            if (patterns != null && patterns.length > 0) {
                this.patterns.addAll(Arrays.asList(patterns));
            }
            this.loader = loader;
        }

        private boolean matches(final String className) {
            for (final String pattern : patterns) {
                try {
                    // An invalid regex throws a PatternSyntaxException, which is caught and logged
                    // so the other patterns are still tried.
                    if (className.matches(pattern)) {
                        return true;
                    }
                } catch (Throwable cause) {
                    RaspLogger.warn("load class: " + className + " failed, regex: " + pattern, cause);
                }
            }
            return false;
        }

    }

}
