// Stand-in for the sharing web application (a host program that cannot be had): the provider of an enterprise identity store.
package com.esri.gw.security;

import com.esri.gw.data.GWUser;

public abstract class GWIdentityStoreProvider
{
    public static boolean F = false;

    /** Whether the provider has been configured from the site's security configuration. */
    protected boolean configured = false;

    public abstract GWUser getUser(String username);

    public abstract GWUser searchUser(String searchFieldValue);

    public abstract String getDomainSeperator();

    public abstract int getMinUsernameChars();

    public abstract int getMaxUsernamechars();

    public abstract boolean isCaseSensitive();

    public abstract boolean isUserSearchFieldConfigured();

    public abstract boolean isGroupsProviderConfigured();

    public abstract boolean isEnterpriseUserStoreProviderConfigured();

    public abstract void refreshUserMembership(GWUser user);
}
