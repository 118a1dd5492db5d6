package com.esri.arcgis.portal.util;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/** A properties file that keeps its layout and comments when saved, and takes values with commas as they are. */
public class EnhancedProperties extends PropertiesConfiguration
{
    public EnhancedProperties(String path) throws ConfigurationException
    {
        // This must come before load(); otherwise a value such as "a,b" is read as a list of two.
        setDelimiterParsingDisabled(true);
        setFileName(path);
        load();
    }
}
