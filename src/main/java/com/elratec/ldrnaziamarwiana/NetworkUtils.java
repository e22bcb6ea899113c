/*
 * A static helper that reports whether any network interface other than loopback is up, using only
 * java.net. It gives false on any SocketException.
 */
package com.elratec.ldrnaziamarwiana;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when the device has no interfaces, and that
            // counts as no network.
            while ((interfaces != null) && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && (networkInterface.isLoopback() == false)) {
                    return (true);
                }
            }
        } catch (SocketException e) {
            // Treated as no network
        }
        return (false);
    }
}
