// Stand-in for the portal administration site (a host program that cannot be had): its log codes.
package com.esri.arcgis.portal.admin;

import com.esri.arcgis.discovery.logging.LogCode;

public enum AdminLogCode implements LogCode
{
    SITE_NOT_INITIALIZED("The portal site has not been initialized.");

    private final String message;

    AdminLogCode(String message)
    {
        this.message = message;
    }

    public String message()
    {
        return message;
    }
}
