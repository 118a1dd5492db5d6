package com.esri.gw;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Clearing caches through the example host. */
class ClearCacheTest
{
    /**
     * The host answers failure with status 200, success false and an empty error text, written as
     * "status body" the way GwHome.get returns it.
     */
    static final String FAILURE = "200 {\"success\":false,\"error\":\"\"}";

    @TempDir
    static Path folder;
    static ExampleHost host;
    static int port;

    @BeforeAll
    static void start() throws Exception
    {
        GwHome.use(folder);
        host = new ExampleHost();
        // Port 0 lets the system choose a free port. All tests of the class share this one host
        // and its home.
        port = host.start(0);
    }

    @AfterAll
    static void stop() throws Exception
    {
        host.stop();
    }

    @Test
    void answersFailureWithoutTheParameterOnAnErrorAndForAnUnknownCatalog() throws Exception
    {
        // No query at all is the first case of failure.
        assertEquals(FAILURE, GwHome.get(port, "/clearCache"));
        // the parameter's name is hidden (""): the parameter is passed with an empty name
        assertEquals(FAILURE, GwHome.get(port, "/clearCache?=not-json"));
        // the catalog names are hidden (""): a catalog must be non-empty and equal "", so no branch runs and failure is answered
        String catalog = URLEncoder.encode("{\"\":{\"\":\"environment\"}}", StandardCharsets.UTF_8);
        assertEquals(FAILURE, GwHome.get(port, "/clearCache?=" + catalog));
    }
}
