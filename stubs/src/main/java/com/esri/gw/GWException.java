// Stand-in for the sharing web application (a host program that cannot be had).
package com.esri.gw;

public class GWException extends RuntimeException
{
    public GWException(String message)
    {
        super(message);
    }
}
