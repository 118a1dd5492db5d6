// Stand-in for the portal administration site (a host program that cannot be had).
package com.esri.arcgis.portal.admin.core;

public class PortalException extends RuntimeException
{
    public PortalException(String message)
    {
        super(message);
    }

    public PortalException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
