/*
 * Keeps environment interceptors in registration order and makes run fail fast on an unsupported
 * runtime.
 */
package com.gallelin.core.interceptor;

import com.gallelin.core.interceptor.env.JavaVersionInterceptor;
import com.gallelin.core.interceptor.env.ResinWebInterceptor;

import java.util.LinkedHashMap;
import java.util.Map;

public class InterceptorRegistry {

    /**
     * Insertion order fixes the check order; entries are keyed by name, so a duplicate name
     * replaces the earlier one.
     */
    private static Map<String, Interceptor> interceptors = new LinkedHashMap<String, Interceptor>();

    static {
        register(new JavaVersionInterceptor());
        register(new ResinWebInterceptor());
    }

    private static void register(Interceptor interceptor) {
        interceptors.put(interceptor.getName(), interceptor);
    }

    public static void run() throws Exception {
        for (Map.Entry<String, Interceptor> entry : interceptors.entrySet()) {
            Interceptor interceptor = entry.getValue();
            // The first triggered interceptor aborts run with its name and reason, and later ones
            // go unchecked.
            if (interceptor != null && interceptor.isTriggered()) {
                throw new RuntimeException("Interceptor: " + interceptor.getName() + ", Cause by: " + interceptor.getReason());
            }
        }
    }
}
