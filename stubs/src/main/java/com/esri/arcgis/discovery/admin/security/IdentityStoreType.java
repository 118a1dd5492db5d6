// Stand-in for the server framework library (outside code that cannot be had).
package com.esri.arcgis.discovery.admin.security;

public enum IdentityStoreType
{
    LDAP, WINDOWS
}
