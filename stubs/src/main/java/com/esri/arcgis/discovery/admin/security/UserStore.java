// Stand-in for the server framework library (outside code that cannot be had): a user store, a sign-in service; this one answers
// from its configuration, where the property "user.<name>" holds "<password>|<full name>|<email>".
package com.esri.arcgis.discovery.admin.security;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public abstract class UserStore
{
    private Map<String, String> properties = null;

    /** Stored passwords are not encrypted in this stand-in: the properties come back as they are. */
    public Map<String, String> decrypt(Map<String, String> properties)
    {
        return new HashMap<String, String>(properties);
    }

    public void testConnection(Map properties)
    {
    }

    public void initialize(Map properties)
    {
        this.properties = new HashMap<String, String>(properties);
    }

    public User getUser(String username) throws AGSSecurityException
    {
        String[] entry = entry(username);
        return entry == null ? null : new User(username, entry[1], entry[2]);
    }

    /** The user whose name or email is the value. */
    public User searchUser(String value) throws AGSSecurityException
    {
        for (String name : initialized().keySet()) {
            if (!name.startsWith("user."))
                continue;
            User user = getUser(name.substring(5));
            if (user.getUsername().equalsIgnoreCase(value) || value.equalsIgnoreCase(user.getEmail()))
                return user;
        }
        return null;
    }

    public boolean validateUser(String username, String password) throws AGSSecurityException
    {
        String[] entry = entry(username);
        return entry != null && entry[0].equals(password);
    }

    private String[] entry(String username) throws AGSSecurityException
    {
        String value = initialized().get("user." + username);
        return value == null ? null : Arrays.copyOf(value.split("\\|", 3), 3);
    }

    private Map<String, String> initialized() throws AGSSecurityException
    {
        if (properties == null)
            throw new AGSSecurityException("The user store has not been initialized");
        return properties;
    }
}
