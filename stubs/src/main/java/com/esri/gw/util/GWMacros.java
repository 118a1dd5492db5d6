// Stand-in for the sharing web application (a host program that cannot be had).
package com.esri.gw.util;

import com.esri.gw.GWFormat;
import com.esri.gw.HttpException;

import java.util.Arrays;

public class GWMacros
{
    /** Refuses a request whose format is not one of those allowed. */
    public static void throwInvalidFormatHE(GWFormat format, GWFormat[] allowed)
    {
        if (!Arrays.asList(allowed).contains(format))
            throw new HttpException(400, "Invalid format: " + format);
    }

    /** Throws the exception again if it is an HttpException. */
    public static void throwIfHE(Exception e)
    {
        if (e instanceof HttpException)
            throw (HttpException) e;
    }
}
