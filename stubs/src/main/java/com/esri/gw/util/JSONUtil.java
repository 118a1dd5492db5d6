// Stand-in for the sharing web application (a host program that cannot be had).
package com.esri.gw.util;

import com.esri.gw.util.json.JSONObject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JSONUtil
{
    public static void jsonObjectResponse(JSONObject json, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(json.toString());
    }
}
