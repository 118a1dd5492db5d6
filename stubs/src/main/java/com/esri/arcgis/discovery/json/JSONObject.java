// Stand-in for the server framework library (outside code that cannot be had): its JSON object, handed on to org.json.
package com.esri.arcgis.discovery.json;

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
