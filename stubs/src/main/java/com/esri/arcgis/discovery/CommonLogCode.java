// Stand-in for the server framework library (outside code that cannot be had): its common log codes.
package com.esri.arcgis.discovery;

import com.esri.arcgis.discovery.logging.LogCode;

public enum CommonLogCode implements LogCode
{
    NO_CODE;

    public String message()
    {
        return "";
    }
}
