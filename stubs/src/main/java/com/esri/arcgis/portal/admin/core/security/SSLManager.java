// Stand-in for the portal administration site (a host program that cannot be had).
package com.esri.arcgis.portal.admin.core.security;

public class SSLManager
{
    public static String DEFAULT_KS_FILE = "portal.jks";
}
