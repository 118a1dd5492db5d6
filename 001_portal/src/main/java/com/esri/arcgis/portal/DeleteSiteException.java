/*
 * Checked exception with no behavior of its own; each constructor passes its arguments unchanged
 * to the matching Exception constructor, so callers must catch or declare it.
 */
package com.esri.arcgis.portal;

public class DeleteSiteException extends Exception {

    public DeleteSiteException() {}

    public DeleteSiteException(String message) {
        super(message);
    }

    public DeleteSiteException(String message, Throwable cause) {
        super(message, cause);
    }

    public DeleteSiteException(Throwable cause) {
        super(cause);
    }

    public DeleteSiteException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
