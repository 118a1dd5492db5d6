// Stand-in for the portal administration site (a host program that cannot be had): SHA-256 hashes, hex encoded.
package com.esri.arcgis.portal.admin.core.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

public class HashUtil
{
    public static String getSHAHash(String text)
    {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
