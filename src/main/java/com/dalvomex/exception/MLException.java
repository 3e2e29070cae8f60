package com.dalvomex.exception;

/**
 * An error of the SDK or of the server. Unchecked, so request builders can throw it without a
 * throws clause; callbacks receive it as their error.
 */
public class MLException extends RuntimeException {

    /**
     * For wrapped causes and server answers without a usable code.
     */
    public static final int OTHER_CAUSE = -1;
    public static final int UNDEFINED = 0;
    public static final int OBJECT_NOT_FOUND = 101;
    public static final int INVALID_CLASS_NAME = 103;
    public static final int MISSING_OBJECT_ID = 104;
    public static final int INVALID_JSON = 107;
    public static final int TIMEOUT = 124;
    public static final int NOT_AUTHENTICATED = 206;
    public static final int BATCH_OVERFLOW = 600;
    public static final int BATCH_FAILED = 601;
    public static final int UPDATE_FAILED = 602;
    public static final int DELETE_FAILED = 603;

    private final int code;

    public MLException(int code, String message) {
        super(message);
        this.code = code;
    }

    public MLException(Throwable cause) {
        super(cause);
        // Wrapping a cause always gives OTHER_CAUSE; the message comes from the cause.
        this.code = OTHER_CAUSE;
    }

    public int getCode() {
        return code;
    }
}
