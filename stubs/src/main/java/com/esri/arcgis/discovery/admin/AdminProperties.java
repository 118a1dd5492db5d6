// Stand-in for the server framework library (outside code that cannot be had): its settings, the same file
// as the administration site's (admin.properties in the configuration folder of the portal home).
package com.esri.arcgis.discovery.admin;

public class AdminProperties
{
    public static String get(String key)
    {
        return com.esri.arcgis.portal.admin.AdminProperties.get(key);
    }
}
