package com.gallelin.core.info.provider;

import com.gallelin.core.info.InfoProvider;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * 服务器信息提供者
 * 通过 Tomcat 的 MBean 读取服务器信息，其他服务器为空
 */
public class ServerInfoProvider implements InfoProvider {

    @Override
    public String getName() {
        return "server.info";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public Map<String, Object> getInfo() {
        Map<String, Object> infos = new HashMap<String, Object>();
        MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();
        String serverInfo = "";
        try {
            // An exact name, no pattern: the set holds at most that one MBean and is empty where
            // it isn't registered.
            Set<ObjectName> objectSet = platformMBeanServer.queryNames(new ObjectName("Catalina:type=Server"), null);
            for (ObjectName objectName : objectSet) {
                // String.valueOf turns a null attribute into "null".
                serverInfo = String.valueOf(platformMBeanServer.getAttribute(objectName, "serverInfo"));
            }
        } catch (Exception ignore) {
            // not Tomcat, or no such attribute: stays empty
        }
        infos.put("server.info", serverInfo);
        return infos;
    }
}
