// Stand-in for the sharing web application (a host program that cannot be had): its content service, which keeps the proxy base URLs.
package com.esri.gw.content;

public class GWContent
{
    private String proxyServerBaseUrl;
    private String proxyServerBaseUrlHttps;

    public void setProxyServerBaseUrl(String proxyServerBaseUrl)
    {
        this.proxyServerBaseUrl = proxyServerBaseUrl;
    }

    public void setProxyServerBaseUrlHttps(String proxyServerBaseUrlHttps)
    {
        this.proxyServerBaseUrlHttps = proxyServerBaseUrlHttps;
    }
}
