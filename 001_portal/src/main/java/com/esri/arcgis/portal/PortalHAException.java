/*
 * Unchecked exception whose constructors forward to RuntimeException; the LogCode variants take
 * their message from logCode.message(), so passing a null LogCode throws NullPointerException
 * before the exception is built.
 */
package com.esri.arcgis.portal;

import com.esri.arcgis.discovery.logging.LogCode;

public class PortalHAException extends RuntimeException {

    public PortalHAException() {
    }

    public PortalHAException(String message) {
        super(message);
    }

    public PortalHAException(LogCode logCode)
    {
        super(logCode.message());
    }


    public PortalHAException(LogCode logCode, Throwable cause)
    {
        super(logCode.message(), cause);
    }


    public PortalHAException(String message, Throwable cause) {
        super(message, cause);
    }

    public PortalHAException( Throwable cause) {
        super(cause);
    }

    public PortalHAException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
