/*
 * Detects a Resin 3.x server by reading the static VERSION field of com.caucho.Version by
 * reflection and checking it for the 3. prefix.
 */
package com.gallelin.core.interceptor.env;

import com.gallelin.api.util.StringUtils;
import com.gallelin.core.interceptor.Interceptor;
import com.gallelin.core.util.ReflectionUtils;

public class ResinWebInterceptor implements Interceptor {

    private static final String RESIN_VERSION_PREFIX = "3.";

    @Override
    public String getName() {
        return "ResinWebInterceptor";
    }

    @Override
    public boolean isTriggered() {
        try {
            String versionName = (String) ReflectionUtils.getFieldValue(Class.forName("com.caucho.Version"), "VERSION", null);
            return StringUtils.isNotBlank(versionName) && versionName.startsWith(RESIN_VERSION_PREFIX);
        } catch (Exception e) {
            // Any failure, such as the class being absent from the classpath, counts as not
            // triggered; 3.1.9 would trigger while 4.0.1 would not.
            return false;
        }
    }

    @Override
    public String getReason() {
        return "Resin 3.* Not Support.";
    }

}
