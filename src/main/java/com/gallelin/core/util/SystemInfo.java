package com.gallelin.core.util;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;

/**
 * The process id and host name, read once.
 */
public class SystemInfo {

    private static volatile String hostName;

    /**
     * Read once, when the class is initialised.
     */
    private static final int PROCESS_ID = readProcessId();

    /**
     * From the runtime name "pid@host"; -1 where it can't be read.
     */
    private static int readProcessId() {
        try {
            String name = ManagementFactory.getRuntimeMXBean().getName();
            // E.g. "12345@host" gives 12345; a name without '@' or without digits before it gives
            // -1.
            return Integer.parseInt(name.substring(0, name.indexOf('@')));
        } catch (Exception e) {
            return -1;
        }
    }

    public static int getProcessId() {
        return PROCESS_ID;
    }

    public static String getHostName() {
        // Not synchronized; racing threads may each look it up, and the last write wins.
        if (hostName == null) {
            try {
                hostName = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                // Used only where the local host name can't be resolved.
                String env = System.getenv("HOSTNAME");
                hostName = env != null ? env : "unknown";
            }
        }
        return hostName;
    }
}
