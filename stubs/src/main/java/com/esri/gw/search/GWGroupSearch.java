// Stand-in for the sharing web application (a host program that cannot be had): its group search index.
package com.esri.gw.search;

public class GWGroupSearch
{
}
