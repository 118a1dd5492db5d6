// Stand-in for the sharing web application (a host program that cannot be had): its licence check. A licence server
// cannot be had, so this stand-in always refuses: no account may log in and none may be created.
package com.esri.gw;

import com.esri.gw.data.GWUser;

public class PortalLicenseManager
{
    public static boolean l = false;

    public boolean canAccountLogin(GWUser user)
    {
        return false;
    }

    public boolean canCreateNewAccount(GWUser user)
    {
        return false;
    }
}
