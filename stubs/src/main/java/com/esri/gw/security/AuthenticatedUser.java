// Stand-in for the sharing web application (a host program that cannot be had): the user a request was made by.
package com.esri.gw.security;

public class AuthenticatedUser
{
    private final String username;
    private String authTier;

    public AuthenticatedUser(AccessToken token)
    {
        this(token.getUsername(), false);
    }

    public AuthenticatedUser(String username, boolean anonymous)
    {
        this.username = username;
    }

    public String getUsername()
    {
        return username;
    }

    public void setAuthTier(String authTier)
    {
        this.authTier = authTier;
    }
}
