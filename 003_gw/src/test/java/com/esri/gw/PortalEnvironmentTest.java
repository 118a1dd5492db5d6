package com.esri.gw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The portal environment, and its port and host-name rules. The names of the system properties
 * are hidden (""), so the private portal URL is the system property "". The separators of the host
 * names are hidden too: host, port and context are joined without them.
 */
class PortalEnvironmentTest
{
    @TempDir
    Path folder;
    /**
     * The SiteManager instance and its system manager are shared by all tests, so properties and
     * web adaptors set by one test carry over to the next.
     */
    final SystemManager system = SiteManager.getInstance().getSystemManager();

    @BeforeEach
    void home() throws Exception
    {
        GwHome.use(folder);
        // Runs before each test because of that sharing, so no test starts with a private portal
        // URL left by another.
        system.updateSystemProperties(null);
    }

    /** The site counts as initialized while the configuration-store connection file exists. */
    void initializeSite() throws Exception
    {
        Files.writeString(GwHome.etc("config-store-connection.properties"), "");
    }

    /** Makes the web adaptor the first one. */
    void webAdaptor(String url, int httpPort, int httpsPort)
    {
        // With no adaptor registered a new one is added with no id. Otherwise the first one is
        // edited under its own id, so repeated calls replace it instead of adding more.
        WebAdaptor[] registered = system.getAllWebAdaptors();
        WebAdaptor adaptor = new WebAdaptor(registered.length == 0 ? null : registered[0].getId(), "wa", "10.0.0.1", null, url, httpPort, httpsPort);
        if (registered.length == 0)
            system.registerWebAdaptor(adaptor, false);
        else
            system.editWebAdaptor(adaptor, false);
    }

    @Test
    void localDefaultsThenFirstWebAdaptorThenPrivatePortalUrl() throws Exception
    {
        PortalEnvironment environment = new PortalEnvironment();
        environment.init();
        // Before the site is initialized the local canonical host name and the ports 7080 and 7443
        // apply.
        String local = InetAddress.getLocalHost().getCanonicalHostName();
        assertEquals(local, environment.getHostname());
        assertEquals(7080, environment.getHTTPPort());
        assertEquals(7443, environment.getHTTPSPort());
        assertEquals(local + "7080", environment.getProxyServerBaseUrl());
        assertEquals(local + "7443", environment.getProxyServerBaseHttpsUrl());
        // the host name holds the local HTTP port: its (hidden) base is "", so only the HTTPS port is left
        assertEquals("7443", environment.getPortalHttpsHostname());
        assertNull(environment.getGatewayURL());
        assertNull(environment.getSystemProperty(""));
        // The key store lies in the ssl folder of the copied home, given as an absolute path.
        assertEquals(folder.resolve("framework/etc/ssl").toAbsolutePath() + File.separator + "portal.jks", environment.getKeyStorePath());

        initializeSite();
        webAdaptor("http://wa.example.com:8080/portal/home", 8080, 8443);
        // The same instance is initialized again, so init must replace every value of the earlier
        // run.
        environment.init();
        assertEquals("wa.example.com", environment.getHostname());
        assertEquals("wa.example.com8080portal", environment.getPortalHostname());
        // 8443 is the adaptor's HTTPS port. "portal" is the first segment of the URL's path
        // "/portal/home".
        assertEquals("wa.example.com8443portal", environment.getProxyServerBaseHttpsUrl());

        // The private portal URL overrides the web adaptor that is still registered.
        system.updateSystemProperties(new SystemProperties("{\"\": \"http://private.example.com/portal\"}"));
        environment.init();
        assertEquals("private.example.com", environment.getHostname());
        assertEquals("private.example.comportal", environment.getPortalHostname());
        assertEquals("http://private.example.com/portal", environment.getGatewayURL());
        assertEquals("http://private.example.com/portal", environment.getSystemProperty(""));
    }

    @ParameterizedTest
    @CsvSource({
        // where the portal URL comes from, URL -> HTTP port, HTTPS port, portal host name, portal HTTPS host name
        "adaptor, http://wa.example.com:8080/portal/home, 8080, 8443, wa.example.com8080portal, wa.example.com8443portal",
        "adaptor, http://wa.example.com/portal, 80, 443, wa.example.comportal, wa.example.comportal",
        // a private portal URL with a port sets the HTTP port and leaves the HTTPS port as it was
        "private, http://private.example.com:8081/gis/home, 8081, 443, private.example.com8081gis, private.example.comgis",
        "private, http://private.example.com/gis, 80, 443, private.example.comgis, private.example.comgis",
    })
    void portAndHostNameRules(String source, String url, int http, int https, String hostname, String httpsHostname) throws Exception
    {
        initializeSite();
        boolean fromAdaptor = source.equals("adaptor");
        // For private rows a different adaptor is registered, so the expected values can only come
        // from the private URL.
        webAdaptor(fromAdaptor ? url : "http://other.example.com:9090/other", 8080, 8443);
        if (!fromAdaptor)
            system.updateSystemProperties(new SystemProperties("{\"\": \"" + url + "\"}"));
        PortalEnvironment environment = new PortalEnvironment();
        environment.init();
        assertEquals(http, environment.getHTTPPort());
        assertEquals(https, environment.getHTTPSPort());
        assertEquals(hostname, environment.getPortalHostname());
        assertEquals(httpsHostname, environment.getProxyServerBaseHttpsUrl());
    }

    @Test
    void aPrivatePortalUrlThatIsNoUrlFailsInit() throws Exception
    {
        initializeSite();
        system.updateSystemProperties(new SystemProperties("{\"\": \"not a url\"}"));
        // The URL is parsed during init, so an unparsable value fails init itself and not a later
        // getter.
        assertThrows(RuntimeException.class, new PortalEnvironment()::init);
    }
}
