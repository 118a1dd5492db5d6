// Stand-in for the portal administration site (a host program that cannot be had): a registered web adaptor.
package com.esri.arcgis.portal.admin.core.system;

public class WebAdaptor
{
    String id;
    private final String machineName;
    private final String ip;
    private String description;
    private final String url;
    private int httpPort;
    private int httpsPort;

    public WebAdaptor(String url, String machineName, String ip)
    {
        this(null, machineName, ip, null, url, -1, -1);
    }

    public WebAdaptor(String id, String machineName, String ip, String description, String url, int httpPort, int httpsPort)
    {
        this.id = id;
        this.machineName = machineName;
        this.ip = ip;
        this.description = description;
        this.url = url;
        this.httpPort = httpPort;
        this.httpsPort = httpsPort;
    }

    public String getId()
    {
        return id;
    }

    public String getURL()
    {
        return url;
    }

    public String getMachineName()
    {
        return machineName;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public int getHttpPort()
    {
        return httpPort;
    }

    public void setHttpPort(int httpPort)
    {
        this.httpPort = httpPort;
    }

    public int getHttpsPort()
    {
        return httpsPort;
    }

    public void setHttpsPort(int httpsPort)
    {
        this.httpsPort = httpsPort;
    }
}
