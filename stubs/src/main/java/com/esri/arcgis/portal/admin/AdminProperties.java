// Stand-in for the portal administration site (a host program that cannot be had): its settings,
// read from admin.properties in the configuration folder of the portal home.
package com.esri.arcgis.portal.admin;

import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class AdminProperties
{
    /** The setting, or null when it or the settings file is missing. */
    public static String get(String key)
    {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(new File(PathFinder.getConfigDir(), "admin.properties"))) {
            properties.load(in);
        } catch (Exception e) {
            return null;
        }
        return properties.getProperty(key);
    }
}
