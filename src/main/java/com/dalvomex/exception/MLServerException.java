package com.dalvomex.exception;

/**
 * An error the server answered with, or a failure to reach or read the server.
 */
public class MLServerException extends MLException {

    /**
     * Stays 0 until set.
     */
    private int httpStatusCode;

    public MLServerException(int code, String message) {
        super(code, message);
    }

    public MLServerException(String message) {
        super(OTHER_CAUSE, message);
    }

    public MLServerException(Throwable cause) {
        // The code is OTHER_CAUSE.
        super(cause);
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }
}
