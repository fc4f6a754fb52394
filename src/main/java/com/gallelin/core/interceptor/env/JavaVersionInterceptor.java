/*
 * Rejects the running JVM unless its java.specification.version parses as a float from 1.7 to 24
 * inclusive.
 */
package com.gallelin.core.interceptor.env;

import com.gallelin.api.util.StringUtils;
import com.gallelin.core.interceptor.Interceptor;

public class JavaVersionInterceptor implements Interceptor {

    @Override
    public String getName() {
        return "JavaVersionInterceptor";
    }

    @Override
    public boolean isTriggered() {
        String javaVersion = getJavaVersion();
        // The two defaults make an unparseable version fail both bounds, since 999 exceeds 24 and
        // -1 is below 1.7. So 1.8 and 17 pass, while 25, null or blank trigger.
        if (StringUtils.isNotBlank(javaVersion) && parseFloatOrDefault(javaVersion, 999F) <= 24F && parseFloatOrDefault(javaVersion, -1F) >= 1.7F) {
            return false;
        }
        return true;
    }

    @Override
    public String getReason() {
        return "Java Version " + getJavaVersion() + " Not Support.";
    }

    private static float parseFloatOrDefault(String str, float def) {
        if (str == null) {
            return def;
        }
        float f;
        try {
            f = Float.parseFloat(str);
        } catch (NumberFormatException e) {
            f = def;
        }
        return f;
    }

    private String getJavaVersion() {
        return System.getProperty("java.specification.version");
    }

}
