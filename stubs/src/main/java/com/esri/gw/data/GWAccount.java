// Stand-in for the sharing web application (a host program that cannot be had): an account (organization).
package com.esri.gw.data;

public class GWAccount
{
    private final boolean allSSL;

    public GWAccount(boolean allSSL)
    {
        this.allSSL = allSSL;
    }

    public boolean isAllSSL()
    {
        return allSSL;
    }
}
