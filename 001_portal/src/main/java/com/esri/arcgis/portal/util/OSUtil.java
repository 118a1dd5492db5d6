/*
 * Tells Windows apart by the prefix of the os.name system property.
 */
package com.esri.arcgis.portal.util;

public class OSUtil
{
    public static boolean isWindows()
    {
        return System.getProperty("os.name").startsWith("Windows");
    }
}
