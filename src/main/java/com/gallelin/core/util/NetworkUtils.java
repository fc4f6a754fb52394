package com.gallelin.core.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The local address that log records carry.
 */
public class NetworkUtils {

    private static volatile String localIp;

    /**
     * The first IPv4 address of an interface that is up and not loopback, read once; 127.0.0.1
     * where there is none.
     */
    public static String getLocalIp() {
        // Unsynchronized: racing threads may each scan, and the last write wins.
        if (localIp == null) {
            String found = "127.0.0.1";
            try {
                for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (!nic.isUp() || nic.isLoopback()) {
                        continue;
                    }
                    for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                        if (address instanceof Inet4Address) {
                            found = address.getHostAddress();
                            // Only the first IPv4 address of each interface is taken.
                            break;
                        }
                    }
                    // An interface without an IPv4 address leaves found at loopback, and the scan
                    // goes on.
                    if (!"127.0.0.1".equals(found)) {
                        break;
                    }
                }
            } catch (Exception ignore) {
                // keep the loopback address
            }
            localIp = found;
        }
        return localIp;
    }
}
