// Stand-in for the portal administration site (a host program that cannot be had): the configuration-store
// connection is kept in config-store-connection.properties in the configuration folder of the portal home.
package com.esri.arcgis.portal.admin.core.store;

import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class ConfigStoreFactory
{
    private static File connectionFile()
    {
        return new File(PathFinder.getConfigDir(), "config-store-connection.properties");
    }

    /** The connection, or null while the portal home holds none. */
    public static ConfigStoreConnection getConfigStoreConnection()
    {
        File file = connectionFile();
        try {
            return file.isFile() ? readConnectionFromDisk(file.getPath()) : null;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static ConfigStore getConfigStore()
    {
        return new ConfigStore();
    }

    public static void writeConnectionToDisk(ConfigStoreConnection connection) throws IOException
    {
        writeConnectionToDisk(connection, connectionFile().getPath());
    }

    public static void writeConnectionToDisk(ConfigStoreConnection connection, String path) throws IOException
    {
        try (OutputStream out = new FileOutputStream(path)) {
            connection.properties.store(out, null);
        }
    }

    public static ConfigStoreConnection readConnectionFromDisk(String path) throws IOException
    {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            properties.load(in);
        }
        return new ConfigStoreConnection(properties);
    }
}
