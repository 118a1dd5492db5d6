// Stand-in for the portal administration site (a host program that cannot be had): a registered server directory.
package com.esri.arcgis.portal.admin.core.system;

public class ServerDirectory
{
    final String name;
    String directoryPath;

    public ServerDirectory(String name, String directoryPath)
    {
        this.name = name;
        this.directoryPath = directoryPath;
    }

    public void setDirectoryPath(String directoryPath)
    {
        this.directoryPath = directoryPath;
    }
}
