/*
 * Static argument checks that throw at once when a rule fails, plus validate, which turns a parsed
 * server answer into an MLException or null so callers can branch on one value.
 */
package com.dalvomex.utils;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.exception.MLServerException;

import org.json.JSONObject;

public final class Validator {

    private Validator() {
    }

    public static void assertNotNull(Object value, String name) {
        // Throws NullPointerException with the given name in the text, e.g. "token can not be
        // null."
        if (value == null) {
            throw new NullPointerException(name + " can not be null.");
        }
    }

    /**
     * Returns the error an answer carries ({"errorCode": n, "errorMessage": "..."}), or null.
     */
    public static MLException validate(JSONObject response) {
        if (response == null) {
            return new MLServerException("The response is empty.");
        }
        // Any "errorCode" key, whatever its value, counts as an error, and the whole JSON text
        // goes to apiError.
        return response.has("errorCode") ? MLExceptionHandler.apiError(response.toString()) : null;
    }

    public static void assertFalse(boolean condition, String message) {
        // Throws when the condition holds, so callers pass the case that must be false.
        if (condition) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void assertNotLargerThan(int value, int max, String name) {
        // Equal values pass: value 10 with max 10 is fine, 11 throws.
        if (value > max) {
            throw new IllegalArgumentException(name + " can not be larger than " + max + ".");
        }
    }
}
