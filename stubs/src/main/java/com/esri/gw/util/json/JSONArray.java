// Stand-in for the sharing web application (a host program that cannot be had): its JSON array, handed on to org.json.
package com.esri.gw.util.json;

public class JSONArray extends org.json.JSONArray
{
    public JSONArray(String json)
    {
        super(json);
    }
}
