// Stand-in for the server framework library (outside code that cannot be had): an Active Directory user store, answering from its configuration.
package com.esri.arcgis.discovery.admin.security.impl;

import com.esri.arcgis.discovery.admin.security.UserStore;

public class ActiveDirectoryIdentityStore extends UserStore
{
}
