package com.dalvomex.exception;

/**
 * The server answered in a shape that means neither success nor a known error.
 */
public class MLUndefinedException extends MLException {

    public MLUndefinedException() {
        // Always code UNDEFINED (0).
        super(UNDEFINED, "Undefined error.");
    }
}
