// Stand-in for the server framework library (outside code that cannot be had): the configuration of an identity store,
// a JSON object of the form {"type": "LDAP", "properties": {"name": "value", ...}}.
package com.esri.arcgis.discovery.admin.security;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class IdentityStoreConfig
{
    private final JSONObject json;

    public IdentityStoreConfig(JSONObject json)
    {
        this.json = json;
    }

    public IdentityStoreType getType()
    {
        return IdentityStoreType.valueOf(json.getString("type"));
    }

    /** A copy of the store's properties. */
    public Map<String, String> getAllProperties()
    {
        Map<String, String> properties = new HashMap<String, String>();
        JSONObject configured = json.optJSONObject("properties");
        if (configured != null) {
            for (String name : configured.keySet())
                properties.put(name, configured.getString(name));
        }
        return properties;
    }
}
