package com.dalvomex.im;

/** A failed call of the IM client. */
public class ParrotException extends Exception {

    public ParrotException(String message, Throwable cause) {
        // The cause is null for HTTP status errors.
        super(message, cause);
    }
}
