/*
 * Checks whether a URL answers and builds Apache HttpClient instances for those checks. isURLAlive
 * picks one of two paths by protocol: a plain URLConnection connect, or an HttpGet sent through a
 * client from getNewHttpClient, whose connection manager it shuts down afterwards.
 * getNewHttpClient returns a default client for that same protocol. For other protocols it returns
 * a client whose only registered scheme uses a TLS context built with the JVM defaults, strict
 * hostname checks and the URL's port.
 */
package com.esri.arcgis.portal;

import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

public class HttpUtil
{
    public static final int CONNECTION_TIMEOUT = 5000;

    public static boolean toggle;

    private static final String[] STRINGS = {
        decode(""), decode(""), decode("")
    };

    // reverses the xor encoding applied to the string constants
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 7; break;
                case 1: key = 113; break;
                case 2: key = 68; break;
                case 3: key = 70; break;
                default: key = 94; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Any completed request counts as alive, whatever the HTTP status; a null or malformed URL, a
     * refused connection or any other exception gives false.
     */
    public static boolean isURLAlive(String urlStr)
    {
        if (urlStr == null) {
            return false;
        }

        HttpGet request = null;
        DefaultHttpClient httpClient = null;
        try {
            URL urlHandler = new URL(urlStr);
            if (urlHandler.getProtocol().toLowerCase().equals(STRINGS[2])) {
                URLConnection conn = urlHandler.openConnection();
                conn.connect();
            } else {
                request = new HttpGet(urlStr);
                /* create an http client for the url */
                httpClient = getNewHttpClient(urlStr);
                HttpResponse res = httpClient.execute(request);
                res.getEntity();
            }
            return true;
        } catch (Exception exp) {
            // Aborting stops any execution of the request that is still running before the finally
            // block shuts the manager down.
            if (request != null) {
                request.abort();
            }
            return false;
        } finally {
            // Runs on success and failure alike and closes the client's pooled connections; the
            // URLConnection path creates no client, so nothing is shut down there.
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Returns null rather than throwing for a null or malformed URL.
     */
    public static String getHost(String urlStr)
    {
        if (urlStr == null) {
            return null;
        }

        try {
            URL urlHandler = new URL(urlStr);
            return urlHandler.getHost();
        } catch (Exception exp) {
            return null;
        }
    }

    public static DefaultHttpClient getNewHttpClient(String urlStr) throws Exception
    {
        URL url = new URL(urlStr);
        if (url.getProtocol().equalsIgnoreCase(STRINGS[2])) {
            return new DefaultHttpClient();
        } else {

            SSLContext sslc = SSLContext.getInstance(STRINGS[0]);
            // Null key and trust managers make the context fall back to the JVM's default ones.
            sslc.init(null, null, new SecureRandom());

            SSLSocketFactory sf = new SSLSocketFactory(sslc, SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

            // getPort returns -1 when the URL names no port, so a URL without a port uses the
            // protocol's default port, while one ending in :8443 keeps 8443.
            int urlPort = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
            Scheme httpsScheme = new Scheme(STRINGS[1], urlPort, sf);

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(httpsScheme);
            ClientConnectionManager cm = new ThreadSafeClientConnManager(schemeRegistry);
            return new DefaultHttpClient(cm);
        }
    }
}
