package com.esri.gw.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorConfig;
import com.esri.gw.ExampleHost;
import com.esri.gw.GWException;
import com.esri.gw.GwHome;
import com.esri.gw.HttpException;
import com.esri.gw.data.GWUser;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Request authentication through the example host. The names of the token parameter, the token cookie
 * and the web adaptor's header are hidden (""). HTTP carries no header without a name, so requests with the
 * web adaptor's header are fakes that answer it.
 */
class RequestAuthenticationTest
{
    @TempDir
    static Path folder;
    static ExampleHost host;
    static int port;
    /**
     * The same secret as the shared key stored at start, so the host can decrypt the faked header.
     */
    static final AESCryptographer webAdaptorKey = new AESCryptographer("web-adaptor-secret");

    @BeforeAll
    static void start() throws Exception
    {
        GwHome.use(folder);
        SiteManager.getInstance().getSystemManager().updateWebAdaptorConfig(new WebAdaptorConfig("{\"sharedKey\": \"web-adaptor-secret\"}"));
        host = new ExampleHost();
        port = host.start(0);
    }

    @AfterAll
    static void stop() throws Exception
    {
        host.stop();
    }

    static String token(String username, boolean ssl)
    {
        // Encrypted with the host's own crypto, so only this host accepts the token.
        AccessToken token = AccessToken.newClassicAccessToken(username, "", 0);
        token.setSsl(ssl);
        return token.encrypt(host.requestHandler.getCrypto());
    }

    /** The web adaptor's request for the user: its header (named "") carries the user name, encrypted with the shared key. */
    static AuthenticatedUser fromWebAdaptor(String username)
    {
        return fromWebAdaptor(username, null);
    }

    /** The same with a token parameter (named ""), unless the token is null. */
    static AuthenticatedUser fromWebAdaptor(String username, String token)
    {
        String header = webAdaptorKey.encrypt(username);
        // Only three methods answer. Every other call returns null, and a method with a primitive
        // result would then throw NullPointerException on unboxing.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(RequestAuthenticationTest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> switch (method.getName()) {
                    case "getHeader" -> "".equals(args[0]) ? header : null;
                    // With a token the request has a single parameter with an empty name.
                    // getParameter returns the token for any name.
                    case "getParameterNames" -> token == null ? Collections.emptyEnumeration() : Collections.enumeration(List.of(""));
                    case "getParameter" -> token;
                    default -> null;
                });
        // Every call on the response is ignored, so cookies the host sets on it are lost.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(RequestAuthenticationTest.class.getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> null);
        return host.requestHandler.extractUserFromRequest(request, response);
    }

    @Test
    void noCredentialsTokenParameterTokenCookieAndWebAdaptorHeader() throws Exception
    {
        assertEquals("200 ", GwHome.get(port, "/user"));
        // The body is the authenticated user's name, and it is empty when there is none.
        assertEquals("200 alice", GwHome.get(port, "/user?=" + token("alice", false)));
        // An unreadable token gets status 498.
        assertTrue(GwHome.get(port, "/user?=not-a-token").startsWith("498 "));
        // a cookie cannot have an empty name, so the token cookie is never found
        assertEquals("200 ", GwHome.get(port, "/user", "Cookie", "=" + token("alice", false)));

        // the user name ends at a hidden separator (""): it is the header's first character
        GWUser existing = new GWUser();
        // The header resolves to "b", so a user of that name has to exist for the login to reach
        // the licence check.
        existing.setUsername("b");
        host.database.users.put("b", existing);
        HttpException refused = assertThrows(HttpException.class, () -> fromWebAdaptor("bob"));
        assertEquals(403, refused.getStatus()); // the licence check refuses every login
    }

    @Test
    void aNewUserGetsNoGuestCookieAndIsNotRegistered() throws Exception
    {
        // the guest cookie's charset name is hidden (""): the cookie cannot be made
        assertThrows(GWException.class, () -> fromWebAdaptor("carol"));

        // automatic registration is on while the security property "" is true; the name "c" is shorter than the store's minimum
        GwHome.securityConfig("{\"properties\": {\"\": true}}");
        // init reads the security configuration again; without it the new property would not
        // apply.
        host.requestHandler.init();
        HttpException refused = assertThrows(HttpException.class, () -> fromWebAdaptor("carol"));
        assertEquals(400, refused.getStatus());

        // without an identity store provider no length is set; the licence check refuses every new account
        GWSecurityManager securityManager = host.requestHandler.getSecurityManager();
        // The host is shared by the whole class, so the saved manager is put back and init runs
        // again at the end.
        host.requestHandler.setSecurityManager(new GWSecurityManager(null, new GWSecurityStore()));
        host.requestHandler.init();
        refused = assertThrows(HttpException.class, () -> fromWebAdaptor("carol"));
        assertEquals(403, refused.getStatus());
        // The refused account was not stored.
        assertFalse(host.database.users.containsKey("c"));
        host.requestHandler.setSecurityManager(securityManager);
        host.requestHandler.init();
    }

    @Test
    void aMixedCaseDirectoryUserOfACaseInsensitiveStoreKeepsItsToken() throws Exception
    {
        // the header's user name is its first character, "B"; the directory's search finds the user "Bob" by it
        GWIdentityStoreProviderImpl directory = new GWIdentityStoreProviderImpl() {
            @Override
            public boolean isCaseSensitive() { return false; }
            @Override
            public boolean isEnterpriseUserStoreProviderConfigured() { return true; }
            @Override
            public GWUser searchUser(String searchFieldValue) { GWUser bob = new GWUser(); bob.setUsername("Bob"); return bob; }
        };
        GWSecurityManager securityManager = host.requestHandler.getSecurityManager();
        host.requestHandler.setSecurityManager(new GWSecurityManager(directory, new GWSecurityStore()));
        // the directory user is checked while the security property "" is true
        GwHome.securityConfig("{\"properties\": {\"\": true}}");
        try {
            host.requestHandler.init();
            // The user keeps the name "Bob" from the directory, and the token issued for "Bob" is
            // accepted.
            assertEquals("Bob", fromWebAdaptor("Bob", token("Bob", false)).getUsername());
        } finally {
            host.requestHandler.setSecurityManager(securityManager);
            GwHome.securityConfig("{\"properties\": {}}");
            host.requestHandler.init();
        }
    }

    @Test
    void aTokenForSslIsRefusedOverPlainHttp() throws Exception
    {
        // A token issued for SSL used over plain HTTP gets status 403.
        assertTrue(GwHome.get(port, "/user?=" + token("alice", true)).startsWith("403 "));
    }
}
