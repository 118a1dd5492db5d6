// Stand-in for the portal administration site (a host program that cannot be had): one site in memory.
// The site counts as initialized while the configuration-store connection file exists in the portal home.
package com.esri.arcgis.portal.admin.core.site;

import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.core.SiteNotInitializedException;
import com.esri.arcgis.portal.admin.core.security.SiteSecurityManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.system.SystemManager;

public class SiteManager
{
    private static final SiteManager instance = new SiteManager();

    private final SystemManager systemManager = new SystemManager();
    private final SiteSecurityManager siteSecurityManager = new SiteSecurityManager();

    public static SiteManager getInstance()
    {
        return instance;
    }

    public boolean isSiteInitialized()
    {
        return ConfigStoreFactory.getConfigStoreConnection() != null;
    }

    public void assertSiteConfigured()
    {
        if (!isSiteInitialized())
            throw new SiteNotInitializedException(AdminLogCode.SITE_NOT_INITIALIZED);
    }

    public SystemManager getSystemManager()
    {
        return systemManager;
    }

    public SiteSecurityManager getSiteSecurityManager()
    {
        return siteSecurityManager;
    }
}
