// Stand-in for the sharing web application (a host program that cannot be had): an example host that does the
// application's part for the classes of 003_gw and no more. It creates them, hands in the other stand-ins, calls their
// init (printing what fails, then going on without it) and serves HTTP with embedded Jetty: /clearCache is passed to
// PortalCacheManager.clearCache, every other path to GWSecurityRequestHandlerPortalImpl.extractUserFromRequest and
// answered with the authenticated user's name, or nothing.
// Usage: ExampleHost [port]   (without a port, a free one is taken; the port is printed)
package com.esri.gw;

import com.esri.gw.account.AccountSettingsHandler;
import com.esri.gw.account.GWAccounts;
import com.esri.gw.account.GWInfo;
import com.esri.gw.community.GWCommunity;
import com.esri.gw.content.GWContent;
import com.esri.gw.data.GWAccount;
import com.esri.gw.db.GWDatabase;
import com.esri.gw.search.GWGroupSearch;
import com.esri.gw.search.GWRelationSearch;
import com.esri.gw.security.AESCryptographer;
import com.esri.gw.security.AccessTokenValidator;
import com.esri.gw.security.AuthenticatedUser;
import com.esri.gw.security.GWIdentityStoreProviderImpl;
import com.esri.gw.security.GWSecurityManager;
import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;
import com.esri.gw.security.GWSecurityStore;
import com.esri.gw.security.PortalTrustManager;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class ExampleHost
{
    public final GWDatabase database = new GWDatabase();
    public final PortalEnvironment environment = new PortalEnvironment();
    public PortalTrustManager trustManager = null;
    public final GWIdentityStoreProviderImpl identityStore = new GWIdentityStoreProviderImpl();
    public final GWSecurityRequestHandlerPortalImpl requestHandler = new GWSecurityRequestHandlerPortalImpl();
    public final PortalCacheManager cacheManager = new PortalCacheManager();
    private Server server;

    public ExampleHost()
    {
        String accountId = GWIdentityStoreProviderImpl.DEFAULT_ACCOUNT_ID;
        GWAccounts accounts = new GWAccounts();
        accounts.accounts.put(accountId, new GWAccount(false));

        init("PortalEnvironment", environment::init);
        try {
            trustManager = new PortalTrustManager();
            trustManager.setPortalEnvironment(environment);
            trustManager.setDatabase(database);
            trustManager.setDefaultAccountId(accountId);
            trustManager.setAccountSettingsHandler(new AccountSettingsHandler());
            trustManager.init();
        } catch (RuntimeException e) {
            trustManager = null;
            System.out.println("PortalTrustManager failed, going on without a trust manager: " + e);
        }

        identityStore.setDatabase(database);
        identityStore.setGroupSearch(new GWGroupSearch());
        identityStore.setRelationSearch(new GWRelationSearch());
        init("GWIdentityStoreProviderImpl", identityStore::init);

        requestHandler.setSecurityManager(new GWSecurityManager(identityStore, new GWSecurityStore()));
        requestHandler.setCommunity(new GWCommunity(database));
        requestHandler.setAccounts(accounts);
        requestHandler.setDatabase(database);
        requestHandler.setCrypto(new AESCryptographer(UUID.randomUUID().toString()));
        requestHandler.setAccessTokenValidator(new AccessTokenValidator());
        requestHandler.setLicenseManager(new PortalLicenseManager());
        requestHandler.setDefaultAccountId(accountId);
        init("GWSecurityRequestHandlerPortalImpl", requestHandler::init);

        cacheManager.setGwInfo(new GWInfo());
        cacheManager.setAccounts(accounts);
        cacheManager.setEnvironment(environment);
        cacheManager.setContent(new GWContent());
        cacheManager.setTrustManager(trustManager);
        cacheManager.setSecurityRequestHandler(requestHandler);
        cacheManager.setIdentityStoreProvider(identityStore);
    }

    private static void init(String name, Runnable init)
    {
        try {
            init.run();
        } catch (RuntimeException e) {
            System.out.println(name + ".init failed: " + e);
        }
    }

    /** Serves HTTP on the port (0: a free one) and returns the port served. */
    public int start(int port) throws Exception
    {
        server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response)
            {
                cacheManager.clearCache(request, response, new GWRequest(GWFormat.json));
            }
        }), "/clearCache");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
            {
                try {
                    AuthenticatedUser user = requestHandler.extractUserFromRequest(request, response);
                    response.getWriter().write(user == null ? "" : user.getUsername());
                } catch (HttpException e) {
                    response.sendError(e.getStatus(), e.getMessage());
                }
            }
        }), "/*");
        server.setHandler(context);
        server.start();
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception
    {
        server.stop();
    }

    public static void main(String[] args) throws Exception
    {
        ExampleHost host = new ExampleHost();
        System.out.println("Serving on port " + host.start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
        host.server.join();
    }
}
