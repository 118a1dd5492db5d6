/*
 * Reads a stream to its end as UTF-8 text and closes it even when reading fails.
 */
package com.esri.arcgis.portal.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StreamUtil
{
    public static String readStringFromStream(InputStream in) throws IOException
    {
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
