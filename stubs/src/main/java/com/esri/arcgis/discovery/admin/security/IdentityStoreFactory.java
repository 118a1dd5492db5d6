// Stand-in for the server framework library (outside code that cannot be had).
package com.esri.arcgis.discovery.admin.security;

public class IdentityStoreFactory
{
    public static RoleStore getRoleStore(IdentityStoreConfig config)
    {
        return new RoleStore(config.getAllProperties());
    }
}
