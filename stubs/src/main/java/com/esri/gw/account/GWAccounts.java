// Stand-in for the sharing web application (a host program that cannot be had): the accounts, in memory by id.
package com.esri.gw.account;

import com.esri.gw.data.GWAccount;

import java.util.HashMap;
import java.util.Map;

public class GWAccounts
{
    public final Map<String, GWAccount> accounts = new HashMap<String, GWAccount>();
    private String portalHostname;

    public GWAccount getAccount(String accountId)
    {
        return accounts.get(accountId);
    }

    public void setPortalHostname(String portalHostname)
    {
        this.portalHostname = portalHostname;
    }
}
