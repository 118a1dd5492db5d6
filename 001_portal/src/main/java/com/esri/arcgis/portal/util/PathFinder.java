package com.esri.arcgis.portal.util;

import java.io.File;

/**
 * Finds the folders and files of a portal installation. Every path is derived from the portal home,
 * which the system property {@value #PORTAL_HOME_PROPERTY} names.
 */
public class PathFinder
{
    public static final String PORTAL_HOME_PROPERTY = "portal.home";

    /** The portal home, ending with a separator. */
    public static String getPortalHomeDir()
    {
        // The property is read on every call, so a later change of portal.home affects later
        // paths.
        String home = System.getProperty(PORTAL_HOME_PROPERTY);
        if (home == null || home.isEmpty())
            throw new IllegalStateException("The system property " + PORTAL_HOME_PROPERTY + " does not name the portal home");
        // The trailing separator is needed because getFrameworkDir appends "framework" directly. A
        // relative home is resolved against the working folder.
        return new File(home).getAbsolutePath() + File.separator;
    }

    public static String getFrameworkDir()
    {
        // Example: portal.home=/opt/portal gives /opt/portal/framework, and etc under it. Derived
        // folders carry no trailing separator.
        return getPortalHomeDir() + "framework";
    }

    public static String getConfigDir()
    {
        return getFrameworkDir() + File.separator + "etc";
    }

    public static String getTemplateDir()
    {
        return getConfigDir() + File.separator + "templates";
    }

    public static String getTemplateSQLDir()
    {
        return getTemplateDir() + File.separator + "sql";
    }

    public static String getSSLDir()
    {
        return getConfigDir() + File.separator + "ssl";
    }

    public static String getRuntimeDir()
    {
        return getFrameworkDir() + File.separator + "runtime";
    }

    public static String getWebServerHomeDir()
    {
        return getRuntimeDir() + File.separator + "tomcat";
    }

    public static String getWebAppsDir()
    {
        return getWebServerHomeDir() + File.separator + "webapps";
    }

    public static String getDBHomeDir()
    {
        return getRuntimeDir() + File.separator + "pgsql";
    }

    public static String getIndexServerPropertiesFilePath()
    {
        return getConfigDir() + File.separator + "index-server.properties";
    }

    public static String getGwConfigPropertiesFilePath()
    {
        return getConfigDir() + File.separator + "gw-config.properties";
    }

    /** The marker file whose presence tells that an upgrade is under way. */
    public static File getUpgradeFile()
    {
        // Only the file's presence counts, not its content.
        return new File(getConfigDir(), "upgrade");
    }

    /** The file listing, one per line, the processes that the monitors must terminate. */
    public static File getProcessTerminationFile()
    {
        return new File(getRuntimeDir(), "terminate");
    }

    public static String addScriptExtension(String scriptName)
    {
        // Only the extension is added; the name is used as given.
        return scriptName + (OSUtil.isWindows() ? ".bat" : ".sh");
    }
}
