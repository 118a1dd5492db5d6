// Stand-in for the sharing web application (a host program that cannot be had).
package com.esri.gw.util;

import com.esri.gw.util.json.JSONObject;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

public class GWUtil
{
    public static boolean isEmpty(String value)
    {
        return value == null || value.isEmpty();
    }

    /** The value of the request parameter whose name is the given one, ignoring case. */
    public static String getParamIgnoreCase(String name, HttpServletRequest request)
    {
        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String parameter = names.nextElement();
            if (parameter.equalsIgnoreCase(name))
                return request.getParameter(parameter);
        }
        return null;
    }

    /** The scheme, host, port and context of the request, such as https://host:7443/portal. */
    public static String getBaseUrl(HttpServletRequest request)
    {
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
    }

    /** Whether the name is of allowed length and characters. */
    public static boolean isValidUserGivenName(String name, int minChars, int maxChars)
    {
        return name != null && name.length() >= minChars && name.length() <= maxChars && name.matches("[\\w.@-]+");
    }

    /** The answer {"success": true} or {"success": false, "error": "..."}. */
    public static JSONObject successJson(boolean success, String error)
    {
        JSONObject json = new JSONObject();
        json.put("success", success);
        if (error != null)
            json.put("error", error);
        return json;
    }
}
