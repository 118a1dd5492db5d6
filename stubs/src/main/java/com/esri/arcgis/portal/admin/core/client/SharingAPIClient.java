// Stand-in for the portal administration site (a host program that cannot be had): its client of the sharing API.
package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.portal.admin.core.store.ConfigStoreConnection;

public class SharingAPIClient
{
    public SharingAPIClient(ConfigStoreConnection connection)
    {
    }

    /** Registering the apps in the database is the sharing application's own work; this stand-in has no sharing application. */
    public void updateDBRegisteredApps(String accountId, boolean force)
    {
    }
}
