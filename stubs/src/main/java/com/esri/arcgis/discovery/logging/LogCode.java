// Stand-in for the server framework library (outside code that cannot be had).
package com.esri.arcgis.discovery.logging;

public interface LogCode
{
    String message();
}
