/*
 * Answers host name and port questions through the JDK resolver and a trial server socket, so
 * every lookup depends on the system's name service.
 */
package com.esri.arcgis.portal.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;

public class IPUtil
{
    public static String getFQLocalHost() throws UnknownHostException
    {
        return InetAddress.getLocalHost().getCanonicalHostName();
    }

    public static String getFQHostName(String host) throws UnknownHostException
    {
        return InetAddress.getByName(host).getCanonicalHostName();
    }

    public static String getIPFromHost(String host) throws UnknownHostException
    {
        return InetAddress.getByName(host).getHostAddress();
    }

    /** Whether the two names or addresses stand for the same machine. */
    public static boolean isHostIdentical(String host1, String host2)
    {
        // Null or blank names never match, not even each other.
        if (host1 == null || host2 == null || host1.trim().isEmpty() || host2.trim().isEmpty())
            return false;
        if (host1.trim().equalsIgnoreCase(host2.trim()))
            return true;
        try {
            InetAddress address1 = InetAddress.getByName(host1.trim());
            InetAddress address2 = InetAddress.getByName(host2.trim());
            // Falls back to the resolved addresses, then to the canonical names, so a short name,
            // its fully qualified name and its IP count as one machine; a name that cannot be
            // resolved gives false.
            return address1.equals(address2)
                    || address1.getCanonicalHostName().equalsIgnoreCase(address2.getCanonicalHostName());
        } catch (UnknownHostException e) {
            return false;
        }
    }

    public static boolean isPortAvailable(int port)
    {
        // Binding fails if another socket already holds the port, and the socket closes when the
        // block ends.
        try (ServerSocket socket = new ServerSocket(port)) {
            socket.setReuseAddress(true);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
