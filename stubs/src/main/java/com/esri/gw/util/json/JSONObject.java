// Stand-in for the sharing web application (a host program that cannot be had): its JSON object, handed on to org.json.
package com.esri.gw.util.json;

public class JSONObject extends org.json.JSONObject
{
    public JSONObject()
    {
    }

    public JSONObject(String json)
    {
        super(json);
    }
}
