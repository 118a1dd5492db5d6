// Stand-in for the sharing web application (a host program that cannot be had).
package com.esri.gw.security;

public class GWSecurityManager
{
    private final GWIdentityStoreProvider identityStoreProvider;
    private final GWSecurityStore securityStore;

    public GWSecurityManager(GWIdentityStoreProvider identityStoreProvider, GWSecurityStore securityStore)
    {
        this.identityStoreProvider = identityStoreProvider;
        this.securityStore = securityStore;
    }

    public GWIdentityStoreProvider getIdentityStoreProvider()
    {
        return identityStoreProvider;
    }

    public GWSecurityStore getSecurityStore()
    {
        return securityStore;
    }
}
