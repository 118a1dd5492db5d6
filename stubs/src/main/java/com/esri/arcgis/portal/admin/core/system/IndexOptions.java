// Stand-in for the portal administration site (a host program that cannot be had): the kinds of reindexing.
package com.esri.arcgis.portal.admin.core.system;

public enum IndexOptions
{
}
