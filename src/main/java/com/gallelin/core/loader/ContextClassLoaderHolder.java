/*
 * Keeps one class loader for each thread in a ThreadLocal. After clearLoader removes the calling
 * thread's entry, getLoader returns null on that thread until setLoader is called again.
 */
package com.gallelin.core.loader;

/**
 * 上下文类加载器持有者；按线程保存类加载器
 */
public class ContextClassLoaderHolder {

    private static final ThreadLocal<ClassLoader> contextLoader = new ThreadLocal<ClassLoader>();

    public static void setLoader(ClassLoader loader) {
        contextLoader.set(loader);
    }

    public static void clearLoader() {
        contextLoader.remove();
    }

    public static ClassLoader getLoader() {
        return contextLoader.get();
    }

}
