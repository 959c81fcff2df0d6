/*
 * Answers whether any non-loopback network interface is up, by walking the JVM's interface list,
 * with no Android API involved.
 */
package com.ixrorel.jordandev;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether a network is up, without a Context.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    /**
     * @return true when a network interface other than loopback is up
     */
    public static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface :
                    Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Being up says nothing about reaching the internet. Any interface other than
                // loopback, such as a VPN or a local-only link, counts.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // Failing to list interfaces is treated as having no network.
            return false;
        }
        return false;
    }
}
