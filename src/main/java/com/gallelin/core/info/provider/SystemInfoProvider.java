package com.gallelin.core.info.provider;

import com.gallelin.core.info.InfoProvider;
import com.gallelin.core.util.SystemInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 系统信息提供者
 * 操作系统与主机
 */
public class SystemInfoProvider implements InfoProvider {

    @Override
    public String getName() {
        return "system.info";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public Map<String, Object> getInfo() {
        Map<String, Object> infos = new HashMap<String, Object>();
        infos.put("os.name", System.getProperty("os.name"));
        infos.put("os.version", System.getProperty("os.version"));
        infos.put("os.arch", System.getProperty("os.arch"));
        // Falls back to the HOSTNAME variable, then "unknown".
        infos.put("host.name", SystemInfo.getHostName());
        // -1 where the runtime name holds no numeric pid.
        infos.put("pid", SystemInfo.getProcessId());
        return infos;
    }
}
