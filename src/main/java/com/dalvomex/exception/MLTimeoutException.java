/*
 * Carries code TIMEOUT (124) and a fixed message; takes no arguments.
 */
package com.dalvomex.exception;

public class MLTimeoutException extends MLException {

    public MLTimeoutException() {
        super(TIMEOUT, "The request timed out.");
    }
}
