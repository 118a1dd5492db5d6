// Stand-in for the sharing web application (a host program that cannot be had).
package com.esri.gw.security;

public interface GWTrustManager
{
    void init();
}
