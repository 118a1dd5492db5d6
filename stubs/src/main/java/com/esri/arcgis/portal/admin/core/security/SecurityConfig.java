// Stand-in for the portal administration site (a host program that cannot be had): the site's security
// configuration, a JSON object of the form
// {"properties": {...}, "userStoreConfig": {"type": "LDAP", "properties": {...}}, "groupStoreConfig": {...}}.
package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.json.JSONObject;

public class SecurityConfig
{
    private final org.json.JSONObject json;

    public SecurityConfig(String json)
    {
        this.json = new org.json.JSONObject(json);
    }

    public JSONObject getProperties()
    {
        org.json.JSONObject properties = json.optJSONObject("properties");
        return properties == null ? null : new JSONObject(properties.toString());
    }

    public IdentityStoreConfig getUserStoreConfig()
    {
        return storeConfig("userStoreConfig");
    }

    public IdentityStoreConfig getGroupStoreConfig()
    {
        return storeConfig("groupStoreConfig");
    }

    private IdentityStoreConfig storeConfig(String name)
    {
        org.json.JSONObject store = json.optJSONObject(name);
        return store == null ? null : new IdentityStoreConfig(store);
    }
}
