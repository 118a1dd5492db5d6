// Stand-in for the sharing web application (a host program that cannot be had): its built-in identity store, in memory.
package com.esri.gw.security;

import com.esri.gw.data.GWUser;

import java.util.HashMap;
import java.util.Map;

public class GWSecurityStore
{
    public final Map<String, GWUser> users = new HashMap<String, GWUser>();

    public GWUser getUser(String username)
    {
        return users.get(username);
    }

    public GWUser registerUser(GWUser user)
    {
        users.put(user.getUsername(), user);
        return user;
    }
}
