// Stand-in for the portal administration site (a host program that cannot be had): reads the configuration of the in-memory site.
package com.esri.arcgis.portal.admin.core.store;

import com.esri.arcgis.portal.admin.core.security.TokenConfig;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorConfig;

public class ConfigStore
{
    public WebAdaptorConfig getWebAdaptorConfig()
    {
        return SiteManager.getInstance().getSystemManager().getWebAdaptorConfig();
    }

    public TokenConfig getTokenConfig()
    {
        return SiteManager.getInstance().getSiteSecurityManager().getTokenConfiguration();
    }
}
