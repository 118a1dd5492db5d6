// Stand-in for the sharing web application (a host program that cannot be had): what the application knows of a request.
package com.esri.gw;

public class GWRequest
{
    private final GWFormat format;

    public GWRequest(GWFormat format)
    {
        this.format = format;
    }

    public GWFormat getFormat()
    {
        return format;
    }
}
