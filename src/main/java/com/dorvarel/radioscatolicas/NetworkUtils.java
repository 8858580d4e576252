package com.dorvarel.radioscatolicas;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Answers from the network interfaces themselves, so no Context is needed: the loopback interface
 * doesn't count, because it reaches no server.
 */
final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * True when an interface other than loopback is up.
     */
    static boolean isAvailable() {
        return hasInterfaceUp(false);
    }

    /**
     * True when an interface other than loopback is up and has an address.
     */
    static boolean isConnected() {
        return hasInterfaceUp(true);
    }

    private static boolean hasInterfaceUp(boolean needsAddress) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return false;
            }
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()
                        && (!needsAddress || networkInterface.getInetAddresses().hasMoreElements())) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // The interfaces can't be read, so no network can be counted on.
        }
        return false;
    }
}
