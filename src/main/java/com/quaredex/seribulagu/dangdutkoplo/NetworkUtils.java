/*
 * Walks the device's network interfaces and returns true at the first one that is up, is not
 * loopback and has an address; no connection is opened.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks that need no Context.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when a network interface other than loopback is up and has an address, as Wi-Fi or
     * mobile data has while connected.
     */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration, like the SocketException below, counts as no network.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()
                        && networkInterface.getInetAddresses().hasMoreElements()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interfaces can be listed
        }
        return false;
    }
}
