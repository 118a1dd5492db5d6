// Stand-in for the sharing web application (a host program that cannot be had): the settings of an account; each service is JSON.
package com.esri.gw.data;

public class GWAccountSettings
{
    private final String printServiceTask;
    private final String geocodeService;
    private final String geometryService;

    public GWAccountSettings(String printServiceTask, String geocodeService, String geometryService)
    {
        this.printServiceTask = printServiceTask;
        this.geocodeService = geocodeService;
        this.geometryService = geometryService;
    }

    public String getPrintServiceTask()
    {
        return printServiceTask;
    }

    public String getGeocodeService()
    {
        return geocodeService;
    }

    public String getGeometryService()
    {
        return geometryService;
    }
}
