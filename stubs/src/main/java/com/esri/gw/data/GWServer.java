// Stand-in for the sharing web application (a host program that cannot be had): a registered GIS server.
package com.esri.gw.data;

public class GWServer
{
    private final String name;
    private final String url;
    private final String adminUrl;

    public GWServer(String name, String url, String adminUrl)
    {
        this.name = name;
        this.url = url;
        this.adminUrl = adminUrl;
    }

    public String getName()
    {
        return name;
    }

    public String getUrl()
    {
        return url;
    }

    public String getAdminUrl()
    {
        return adminUrl;
    }
}
