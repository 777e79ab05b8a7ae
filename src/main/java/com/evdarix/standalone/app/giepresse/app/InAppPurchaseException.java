package com.evdarix.standalone.app.giepresse.app;

/**
 * Represents an exception that might be raised during In app purchase actions.
 */
public final class InAppPurchaseException
    extends Exception {

    /**
     * Raised when an in-app purchase action fails.
     */
    public InAppPurchaseException(String message) {
        super(message);
    }

}
