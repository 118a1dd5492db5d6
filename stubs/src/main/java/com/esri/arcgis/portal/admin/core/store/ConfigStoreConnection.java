// Stand-in for the portal administration site (a host program that cannot be had): the connection settings of the configuration store.
package com.esri.arcgis.portal.admin.core.store;

import java.util.Properties;

public class ConfigStoreConnection
{
    final Properties properties;

    ConfigStoreConnection(Properties properties)
    {
        this.properties = properties;
    }

    public String getString(String key)
    {
        return properties.getProperty(key);
    }

    public void put(String key, String value)
    {
        properties.setProperty(key, value);
    }
}
