package com.esri.gw;

import com.esri.arcgis.portal.util.FileUtil;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

/** A copy of the stand-in portal home for a test, and plain HTTP requests to the example host. */
public final class GwHome
{
    /**
     * Static and shared by every test in the JVM. Each call of use replaces it, so tests must call
     * use before etc or securityConfig.
     */
    public static Path home;

    /** Copies stubs/portal-home into the folder and makes it the portal home. */
    public static void use(Path folder) throws IOException
    {
        FileUtil.copyDir("stubs/portal-home", folder.toString(), true);
        home = folder;
        // Code that reads the portal.home property finds the fresh copy. Each test's copy replaces
        // the previous one.
        System.setProperty("portal.home", folder.toString());
    }

    public static Path etc(String name)
    {
        return home.resolve("framework/etc/" + name);
    }

    public static void securityConfig(String json) throws IOException
    {
        Files.writeString(etc("security-config.json"), json);
    }

    /** "status body" of a GET; headers are given as name, value pairs. */
    public static String get(int port, String pathAndQuery, String... headers) throws Exception
    {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + pathAndQuery));
        // HttpRequest.Builder.headers throws IllegalArgumentException for an empty array as well
        // as for an odd number of strings, so pairs are passed only when there are any.
        if (headers.length > 0)
            request.headers(headers);
        // The body is read as text whatever the status, so error answers such as 498 or 403 come
        // back as "status body" too.
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        return response.statusCode() + " " + response.body();
    }
}
