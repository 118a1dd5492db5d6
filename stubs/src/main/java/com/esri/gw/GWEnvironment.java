// Stand-in for the sharing web application (a host program that cannot be had): the environment the application runs in.
package com.esri.gw;

public interface GWEnvironment
{
    void init();

    String getHostname();

    String getProxyServerBaseUrl();

    String getProxyServerBaseHttpsUrl();

    void setServiceDirectoryDisabled(boolean serviceDirectoryDisabled);
}
