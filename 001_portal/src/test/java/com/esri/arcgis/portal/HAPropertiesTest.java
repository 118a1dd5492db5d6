/*
 * Checks that HAProperties reads and writes the properties file chosen by setHaconfig and throws
 * PortalException for a missing file or key. Also checks HttpUtil's URL test and host parsing
 * against a local HTTP server. The file path is static state, so each test sets it again before
 * use.
 */
package com.esri.arcgis.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.arcgis.portal.admin.core.PortalException;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The HA configuration file and the URL check that the HA jobs rest on. */
class HAPropertiesTest
{
    /**
     * JUnit gives each test a new empty folder, so one test's file never leaks into another.
     */
    @TempDir
    Path dir;

    @Test
    void readsAndWritesTheHAConfiguration() throws Exception
    {
        Path haconfig = dir.resolve("haconfig.properties");
        Files.writeString(haconfig, HAProperties.MASTER_NODE + "=node1\n");
        HAProperties.setHaconfig(haconfig.toString());

        // Writing a second key must keep the existing MASTER_NODE line, which the first assertion
        // checks.
        HAProperties.setProperty(HAProperties.STANDBY_NODES, "node2");

        assertEquals("node1", HAProperties.getProperty(HAProperties.MASTER_NODE));
        assertEquals("node2", HAProperties.getProperty(HAProperties.STANDBY_NODES));
    }

    @Test
    void refusesAMissingFileOrProperty() throws Exception
    {
        Path haconfig = dir.resolve("haconfig.properties");
        // The file has not been created yet, so both reading and writing must fail.
        HAProperties.setHaconfig(haconfig.toString());
        assertThrows(PortalException.class, () -> HAProperties.getProperty(HAProperties.MASTER_NODE));
        assertThrows(PortalException.class, () -> HAProperties.setProperty(HAProperties.MASTER_NODE, "node1"));

        Files.writeString(haconfig, "");
        PortalException missing = assertThrows(PortalException.class, () -> HAProperties.getProperty(HAProperties.MASTER_NODE));
        // The exception message is the missing key itself.
        assertEquals(HAProperties.MASTER_NODE, missing.getMessage());
    }

    /**
     * HttpUtil asks for an SSL context whose protocol name is a hidden string; no such context exists,
     * so every URL counts as unreachable before any request is sent.
     */
    @Test
    void urlCheckStopsAtTheHiddenProtocolName() throws Exception
    {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port on the loopback address, which is read back
        // below through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Counts every request that reaches the server.
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/portal";
            assertFalse(HttpUtil.isURLAlive(url));
            assertEquals(0, requests.get());
            assertEquals("localhost", HttpUtil.getHost(url));
        } finally {
            server.stop(0);
        }
        // Null and unparsable input give false and null rather than throwing.
        assertFalse(HttpUtil.isURLAlive(null));
        assertNull(HttpUtil.getHost("not a url"));
    }
}
