package com.evdarix.standalone.app.giepresse.app;

/**
 * Used to indicate that an InApp product is not declared.
 */
public final class InAppNotDeclaredException
    extends Exception {

    /**
     * Raised when an in-app product is not declared.
     */
    public InAppNotDeclaredException(String message) {
        super(message);
    }

}
