/*
 * Checked exception whose constructors pass their arguments unchanged to the matching Exception
 * constructor.
 */
package com.esri.arcgis.portal;

public class SiteCreationException extends Exception
{

    /**
     * Public mutable static shared by all instances; it starts at zero and no constructor here
     * changes it.
     */
    public static int counter = 0;
    public SiteCreationException()
    {
    }

    public SiteCreationException(String message)
    {
        super(message);
    }

    public SiteCreationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public SiteCreationException(Throwable cause)
    {
        super(cause);
    }

    public SiteCreationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
    {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
