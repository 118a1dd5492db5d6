// Stand-in for the server framework library (outside code that cannot be had).
package com.esri.arcgis.discovery.logging;

public class LoggerFactory
{
    public static Logger getPortalLogger()
    {
        return new Logger(java.util.logging.Logger.getLogger("com.esri.arcgis.portal"));
    }
}
