// Stand-in for the portal administration site (a host program that cannot be had): encrypts the keys of the
// portal configuration file, handing the work on to the portal's Cryptographer.
package com.esri.arcgis.portal.admin.rest.util;

import com.esri.arcgis.portal.util.Cryptographer;

public class KeyUtil
{
    public static String encryptKey(String key, boolean quiet) throws Exception
    {
        return new Cryptographer().encrypt(key);
    }

    public static String decryptKey(String encryptedKey) throws Exception
    {
        return new Cryptographer().decrypt(encryptedKey);
    }
}
