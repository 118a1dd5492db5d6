// Stand-in for the portal administration site (a host program that cannot be had): the web adaptors' configuration, a JSON object.
package com.esri.arcgis.portal.admin.core.system;

import org.json.JSONObject;

public class WebAdaptorConfig extends JSONObject
{
    public WebAdaptorConfig(String json)
    {
        super(json);
    }

    public static WebAdaptorConfig fromJSONString(String json)
    {
        return new WebAdaptorConfig(json);
    }

    public String getSharedKey()
    {
        return optString("sharedKey", null);
    }
}
