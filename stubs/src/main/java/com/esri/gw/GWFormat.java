// Stand-in for the sharing web application (a host program that cannot be had): the response formats.
package com.esri.gw;

public enum GWFormat
{
    json
}
