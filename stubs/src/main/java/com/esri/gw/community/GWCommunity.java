// Stand-in for the sharing web application (a host program that cannot be had): its community service, over its database.
package com.esri.gw.community;

import com.esri.gw.data.GWUser;
import com.esri.gw.db.GWDatabase;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GWCommunity
{
    private final GWDatabase database;
    private final Map<String, Date> lastLogins = new HashMap<String, Date>();

    public GWCommunity(GWDatabase database)
    {
        this.database = database;
    }

    public GWUser getUser(String username, boolean caseSensitive)
    {
        for (GWUser user : database.users.values())
            if (caseSensitive ? user.getUsername().equals(username) : user.getUsername().equalsIgnoreCase(username))
                return user;
        return null;
    }

    public boolean doesUserExist(String username, boolean caseSensitive)
    {
        return getUser(username, caseSensitive) != null;
    }

    public void createUser(GWUser user)
    {
        updateUser(user);
    }

    public void updateUser(GWUser user)
    {
        user.setModified(new Date());
        database.users.put(user.getUsername(), user);
    }

    public void updateUserLastLogin(String username)
    {
        lastLogins.put(username, new Date());
    }
}
