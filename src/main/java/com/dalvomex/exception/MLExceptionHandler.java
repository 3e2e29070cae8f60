/*
 * Builds each SDK error with its code and message; apiError turns a server error body into an
 * MLServerException, and the others give fixed MLException codes.
 */
package com.dalvomex.exception;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Factories for the errors the SDK raises. A server error body is {"errorCode": n,
 * "errorMessage": "..."}.
 */
public final class MLExceptionHandler {

    private MLExceptionHandler() {
    }

    /**
     * Missing fields fall back: no errorCode gives OTHER_CAUSE (-1), no errorMessage uses the
     * whole body; e.g. {"errorCode":101,"errorMessage":"x"} gives code 101 with message x.
     */
    public static MLServerException apiError(String body) {
        try {
            JSONObject json = new JSONObject(body);
            return new MLServerException(json.optInt("errorCode", MLException.OTHER_CAUSE),
                    json.optString("errorMessage", body));
        } catch (JSONException e) {
            // A body that is not a JSON object becomes the message itself, with code OTHER_CAUSE.
            return new MLServerException(body);
        }
    }

    public static MLException batchFailed() {
        return new MLException(MLException.BATCH_FAILED, "Some objects of the batch failed.");
    }

    public static MLException batchOverflow() {
        return new MLException(MLException.BATCH_OVERFLOW, "A batch holds at most 50 objects.");
    }

    /**
     * Shares code BATCH_FAILED (601) with batchFailed, so only the message tells the two apart.
     */
    public static MLException batchResultSizeNotMatch() {
        return new MLException(MLException.BATCH_FAILED, "The batch answer does not match the request.");
    }

    public static MLException deleteFailed() {
        return new MLException(MLException.DELETE_FAILED, "Nothing was deleted.");
    }

    public static MLException updateFailed() {
        return new MLException(MLException.UPDATE_FAILED, "Nothing was updated.");
    }

    /**
     * The name says what was being encoded and comes before the JSON error's own message.
     */
    public static MLException encodeJsonError(String name, JSONException e) {
        return new MLException(MLException.INVALID_JSON, "Unable to encode " + name + ": " + e.getMessage());
    }

    public static MLException parseJsonError(JSONException e) {
        return new MLException(MLException.INVALID_JSON, "Unable to parse the answer: " + e.getMessage());
    }

    public static MLException missingClassName() {
        return new MLException(MLException.INVALID_CLASS_NAME, "The class name is missing.");
    }

    public static MLException missingObjectId() {
        return new MLException(MLException.MISSING_OBJECT_ID, "The object id is missing.");
    }

    public static MLException notAuthenticated() {
        return new MLException(MLException.NOT_AUTHENTICATED, "The user is not authenticated.");
    }

    /**
     * Gives code OBJECT_NOT_FOUND with the message "Object not found."
     */
    public static MLException notFound() {
        return notFound("Object");
    }

    public static MLException notFound(String what) {
        return new MLException(MLException.OBJECT_NOT_FOUND, what + " not found.");
    }

    /**
     * Returns the MLTimeoutException subclass, so callers can catch it by type as well as by code
     * TIMEOUT.
     */
    public static MLException timeoutError() {
        return new MLTimeoutException();
    }
}
