// Stand-in for the server framework library (outside code that cannot be had): what the domain-controller lookup found.
package com.esri.arcgis.discovery.admin.security.util;

public class DCInfo
{
    public String ldapURL;
}
