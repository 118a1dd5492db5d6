/*
 * Checks that constructing PortalTrustManager fails with a wrapped NoSuchAlgorithmException, and
 * that ExampleHost still starts without a trust manager and answers an anonymous request.
 */
package com.esri.gw.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.gw.ExampleHost;
import com.esri.gw.GwHome;

import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Trust, as far as it reaches. The SSL protocol name is hidden (""), so no trust manager can be made. */
class PortalTrustManagerTest
{
    @Test
    void noTrustManagerCanBeMadeAndTheHostGoesOnWithoutOne(@TempDir Path folder) throws Exception
    {
        // The constructor wraps the checked exception in a RuntimeException, so the cause holds
        // the real failure.
        RuntimeException refused = assertThrows(RuntimeException.class, PortalTrustManager::new);
        assertInstanceOf(NoSuchAlgorithmException.class, refused.getCause());

        GwHome.use(folder);
        ExampleHost host = new ExampleHost();
        // Creating the host does not throw; it leaves trustManager null.
        assertNull(host.trustManager);
        int port = host.start(0);
        try {
            // Without credentials /user answers 200 with an empty user name.
            assertEquals("200 ", GwHome.get(port, "/user"));
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            host.stop();
        }
    }
}
