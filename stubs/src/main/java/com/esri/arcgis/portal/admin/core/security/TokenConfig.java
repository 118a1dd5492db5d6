// Stand-in for the portal administration site (a host program that cannot be had): the token configuration, a JSON object.
package com.esri.arcgis.portal.admin.core.security;

import org.json.JSONObject;

public class TokenConfig extends JSONObject
{
    public TokenConfig(String json)
    {
        super(json);
    }

    public String getSharedKey()
    {
        return optString("sharedKey", null);
    }
}
