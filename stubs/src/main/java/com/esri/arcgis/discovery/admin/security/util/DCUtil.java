// Stand-in for the server framework library (outside code that cannot be had): the domain-controller lookup, a sign-in service;
// this one answers with the LDAP URL of the domain's own name.
package com.esri.arcgis.discovery.admin.security.util;

public class DCUtil
{
    private static DCInfo info = null;

    public static void initialize(String domain)
    {
        info = new DCInfo();
        info.ldapURL = "ldap://" + domain;
    }

    public static DCInfo getDCInfo()
    {
        return info;
    }
}
