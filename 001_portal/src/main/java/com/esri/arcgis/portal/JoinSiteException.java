/*
 * Checked exception that only relays its arguments to the matching Exception constructor, adding
 * no fields or logic, so callers must catch or declare it.
 */
package com.esri.arcgis.portal;

public class JoinSiteException extends Exception {
    public JoinSiteException() {}

    public JoinSiteException(String message) {
        super(message);
    }

    public JoinSiteException(String message, Throwable cause) {
        super(message, cause);
    }

    public JoinSiteException(Throwable cause) {
        super(cause);
    }

    public JoinSiteException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
