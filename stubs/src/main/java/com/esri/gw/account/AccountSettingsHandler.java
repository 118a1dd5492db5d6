// Stand-in for the sharing web application (a host program that cannot be had): the accounts' settings, in memory by key.
package com.esri.gw.account;

import com.esri.gw.data.GWAccountSettings;

import java.util.HashMap;
import java.util.Map;

public class AccountSettingsHandler
{
    public final Map<String, GWAccountSettings> settings = new HashMap<String, GWAccountSettings>();

    public GWAccountSettings getAccountSettingsFile(String key)
    {
        return settings.get(key);
    }
}
