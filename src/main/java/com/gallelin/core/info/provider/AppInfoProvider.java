/*
 * Reports, under the key app.name, the web application contexts found on the JVM's platform MBean
 * server, read from Tomcat's Catalina WebResourceRoot MBeans and joined with commas.
 */
package com.gallelin.core.info.provider;

import com.gallelin.api.util.StringUtils;
import com.gallelin.core.info.InfoProvider;
import com.gallelin.core.log.RaspLogger;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * 应用信息提供者
 * 通过 Tomcat 的 MBean 检测应用名称
 */
public class AppInfoProvider implements InfoProvider {
    
    @Override
    public String getName() {
        return "app.info";
    }
    
    @Override
    public boolean isEnabled() {
        return true;
    }
    
    @Override
    public Map<String, Object> getInfo() {
        Map<String, Object> infos = new HashMap<String, Object>();
        // 检测应用名称
        MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();

        Set<String> appNameList = new HashSet<String>();
        try {
            // The wildcard pattern matches every WebResourceRoot MBean whatever its other key
            // properties; if none are registered, the set is empty.
            Set<ObjectName> objectSet = platformMBeanServer.queryNames(new ObjectName("Catalina:type=WebResourceRoot,*"), null);
            for (ObjectName objectName : objectSet) {
                String context = objectName.getKeyProperty("context");
                if (StringUtils.isNotBlank(context)) {
                    // Context "/" becomes ROOT and a leading slash is dropped, so "/shop" becomes
                    // shop; the HashSet drops duplicates and gives no fixed order.
                    if ("/".equals(context)) {
                        context = "ROOT";
                    } else if (context.startsWith("/")) {
                        context = context.substring(1);
                    }
                    appNameList.add(context);
                }
            }
        } catch (Exception ex) {
            // Failures are only logged; app.name is still written from whatever contexts were
            // collected before the error.
            RaspLogger.error("get appName error", ex);
        }
        infos.put("app.name", StringUtils.join(appNameList, ","));
        return infos;
    }
}
