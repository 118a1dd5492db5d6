// Stand-in for the sharing web application (a host program that cannot be had): the application's information about the portal.
package com.esri.gw.account;

public class GWInfo
{
    /** Reloading its information is the application's own work; this stand-in holds none. */
    public void init()
    {
    }
}
