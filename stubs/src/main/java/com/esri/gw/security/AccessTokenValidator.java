// Stand-in for the sharing web application (a host program that cannot be had): accepts a token until it expires.
package com.esri.gw.security;

import javax.servlet.http.HttpServletRequest;

public class AccessTokenValidator
{
    public boolean validateToken(AccessToken token, HttpServletRequest request, boolean fromCookie)
    {
        return token.expires > System.currentTimeMillis();
    }
}
