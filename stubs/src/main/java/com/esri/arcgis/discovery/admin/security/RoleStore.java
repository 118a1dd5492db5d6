// Stand-in for the server framework library (outside code that cannot be had): a group store, a sign-in service; this one answers
// from its configuration, where the property "role.<group>" lists the group's members separated by commas.
package com.esri.arcgis.discovery.admin.security;

import java.util.Map;

public class RoleStore
{
    private final Map<String, String> properties;

    RoleStore(Map<String, String> properties)
    {
        this.properties = properties;
    }

    public boolean isUserInRole(String user, String role)
    {
        String members = properties.get("role." + role);
        if (members == null)
            return false;
        for (String member : members.split(","))
            if (member.trim().equalsIgnoreCase(user))
                return true;
        return false;
    }
}
