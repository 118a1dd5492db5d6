// Stand-in for the portal administration site (a host program that cannot be had).
package com.esri.arcgis.portal.admin.core;

import com.esri.arcgis.discovery.logging.LogCode;

public class SiteNotInitializedException extends PortalException
{
    public SiteNotInitializedException(LogCode logCode)
    {
        super(logCode.message());
    }
}
