package com.gallelin.core.detector;

/**
 * Tomcat's version, from org.apache.catalina.util.ServerInfo.getServerNumber().
 */
public class TomcatDetector implements MiddlewareDetector {

    @Override
    public String getName() {
        return "Tomcat";
    }

    @Override
    public String detectVersion(Class<?> markerClass) throws Exception {
        // getServerNumber is static, hence invoke(null); a null result becomes the string "null".
        return String.valueOf(markerClass.getMethod("getServerNumber").invoke(null));
    }
}
