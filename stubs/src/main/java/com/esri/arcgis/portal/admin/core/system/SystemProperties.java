// Stand-in for the portal administration site (a host program that cannot be had): the site's system properties, a JSON object.
package com.esri.arcgis.portal.admin.core.system;

import org.json.JSONObject;

public class SystemProperties extends JSONObject
{
    public SystemProperties(String json)
    {
        super(json);
    }
}
