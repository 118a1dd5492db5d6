// Stand-in for the sharing web application (a host program that cannot be had).
package com.esri.gw.data;

public enum GWUserRole
{
    account_user
}
