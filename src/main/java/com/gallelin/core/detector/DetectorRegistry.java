package com.gallelin.core.detector;

import java.util.HashMap;
import java.util.Map;

/**
 * Marker class name -> the detector that reads the version from it.
 */
public class DetectorRegistry {

    /**
     * Filled only in the static block, so class initialization makes the entries visible to every
     * thread; the map is only read afterwards.
     */
    private static final Map<String, MiddlewareDetector> detectors = new HashMap<String, MiddlewareDetector>();

    static {
        detectors.put("org.apache.catalina.util.ServerInfo", new TomcatDetector());
    }

    public static Map<String, MiddlewareDetector> getDetectors() {
        return detectors;
    }
}
