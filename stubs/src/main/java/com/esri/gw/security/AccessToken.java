// Stand-in for the sharing web application (a host program that cannot be had): an access token, encrypted JSON.
package com.esri.gw.security;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class AccessToken
{
    private final String username;
    private final String referer;
    private final long sessionGeneration;
    private boolean ssl = false;
    long expires;

    private AccessToken(String username, String referer, long sessionGeneration, long expires)
    {
        this.username = username;
        this.referer = referer;
        this.sessionGeneration = sessionGeneration;
        this.expires = expires;
    }

    public static AccessToken newClassicAccessToken(String username, String referer, long sessionGeneration)
    {
        return new AccessToken(username, referer, sessionGeneration, System.currentTimeMillis() + 60 * 60000L);
    }

    public static AccessToken decrypt(String token, AESCryptographer crypto) throws UnsupportedEncodingException
    {
        JSONObject json = new JSONObject(crypto.decrypt(token));
        AccessToken accessToken = new AccessToken(json.getString("username"), json.optString("referer"), json.getLong("sessionGeneration"), json.getLong("expires"));
        accessToken.ssl = json.getBoolean("ssl");
        return accessToken;
    }

    public String encrypt(AESCryptographer crypto)
    {
        return crypto.encrypt(new JSONObject().put("username", username).put("referer", referer)
                .put("sessionGeneration", sessionGeneration).put("expires", expires).put("ssl", ssl).toString());
    }

    public String getUsername()
    {
        return username;
    }

    public boolean isSsl()
    {
        return ssl;
    }

    public void setSsl(boolean ssl)
    {
        this.ssl = ssl;
    }

    public void setExpiresInMinutes(int minutes)
    {
        this.expires = System.currentTimeMillis() + minutes * 60000L;
    }
}
