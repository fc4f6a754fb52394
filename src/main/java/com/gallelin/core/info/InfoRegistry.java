/*
 * Keeps a process-wide, name-keyed set of info providers and merges their output into one map.
 * init registers four default providers, register and unregister add or drop by name, and
 * collectInfo copies the entries of each enabled provider into a single result.
 */
package com.gallelin.core.info;

import com.gallelin.core.info.provider.AppInfoProvider;
import com.gallelin.core.info.provider.RuntimeInfoProvider;
import com.gallelin.core.info.provider.ServerInfoProvider;
import com.gallelin.core.info.provider.SystemInfoProvider;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 信息注册表
 * 管理所有已注册的信息提供者
 */
public class InfoRegistry {
    // 提供者名称 -> 信息提供者
    private static Map<String, InfoProvider> providers = new ConcurrentHashMap<String, InfoProvider>(64);

    /**
     * 初始化信息注册表，注册默认的信息提供者
     */
    public static void init() {
        register(new SystemInfoProvider());
        register(new ServerInfoProvider());
        register(new RuntimeInfoProvider());
        register(new AppInfoProvider());
    }

    /**
     * 收集所有启用的信息提供者的信息
     */
    public static LinkedHashMap<String, Object> collectInfo() {
        LinkedHashMap<String, Object> collectInfo = new LinkedHashMap<String, Object>(64);
        // ConcurrentHashMap iteration order is not registration order, so when two providers
        // return the same key, which value wins is unspecified; the LinkedHashMap only keeps the
        // order in which entries were copied.
        for (InfoProvider provider : providers.values()) {
            if (provider == null || !provider.isEnabled()) {
                continue;
            }
            Map<String, Object> info = provider.getInfo();
            if (info != null) {
                collectInfo.putAll(info);
            }
        }
        return collectInfo;
    }

    /**
     * 注册信息提供者
     */
    public static void register(InfoProvider provider) {
        if (provider == null) {
            return;
        }
        String name = provider.getName();
        // A second provider with the same name replaces the first.
        providers.put(name, provider);
    }

    /**
     * 注销信息提供者
     */
    public static void unregister(InfoProvider provider) {
        if (provider == null) {
            return;
        }
        String name = provider.getName();
        // Removes whatever is registered under that name, even a different instance.
        providers.remove(name);
    }

    /**
     * 清空所有注册的信息提供者
     */
    public static void clear() {
        if (providers != null) {
            providers.clear();
        }
    }
}
