// Stand-in for the server framework library (outside code that cannot be had): log levels, handed on to java.util.logging.
package com.esri.arcgis.discovery.logging;

public enum Level
{
    SEVERE(java.util.logging.Level.SEVERE),
    WARNING(java.util.logging.Level.WARNING),
    INFO(java.util.logging.Level.INFO),
    FINE(java.util.logging.Level.FINE),
    DEBUG(java.util.logging.Level.FINER);

    final java.util.logging.Level julLevel;

    Level(java.util.logging.Level julLevel)
    {
        this.julLevel = julLevel;
    }
}
