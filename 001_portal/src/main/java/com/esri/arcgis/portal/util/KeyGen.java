/*
 * Makes a fresh 128-bit AES key with the JDK key generator and returns it as 32 lowercase hex
 * characters, two per byte of the 16-byte key.
 */
package com.esri.arcgis.portal.util;

import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import javax.crypto.KeyGenerator;

public class KeyGen
{
    /** A new random 128 bit AES key, hex encoded. */
    public static String generateRandomAESKey() throws NoSuchAlgorithmException
    {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        return HexFormat.of().formatHex(generator.generateKey().getEncoded());
    }
}
