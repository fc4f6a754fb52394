package com.gallelin.core.info.provider;

import com.gallelin.core.info.InfoProvider;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.HashMap;
import java.util.Map;

/**
 * 运行时信息提供者
 * JVM 版本、运行时长与堆内存
 */
public class RuntimeInfoProvider implements InfoProvider {

    @Override
    public String getName() {
        return "runtime.info";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public Map<String, Object> getInfo() {
        Map<String, Object> infos = new HashMap<String, Object>();
        // Raw system properties; a missing one is stored as null.
        infos.put("java.version", System.getProperty("java.version"));
        infos.put("java.vendor", System.getProperty("java.vendor"));
        infos.put("jvm.name", System.getProperty("java.vm.name"));
        // Milliseconds since the JVM started.
        infos.put("jvm.uptime", ManagementFactory.getRuntimeMXBean().getUptime());
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        infos.put("jvm.heap.used", heap.getUsed());
        // Bytes; -1 where the heap has no defined maximum.
        infos.put("jvm.heap.max", heap.getMax());
        return infos;
    }
}
