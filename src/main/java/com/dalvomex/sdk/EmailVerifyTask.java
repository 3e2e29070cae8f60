/*
 * Interprets the reply to an email verification request and reports the outcome to the callback.
 * Two reply shapes count as success: a true "success" flag, or a "number" field equal to 1. Any
 * other shape or value becomes an MLException, which goes to postFailure.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.MLUser;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLUndefinedException;

import org.json.JSONObject;

class EmailVerifyTask extends RestTask {

    private MLCallback callback;

    EmailVerifyTask(MLCallback callback) {
        this.callback = callback;
    }

    @Override
    public void process() {
        try {
            JSONObject resultObject = executeAsJsonObject();
            task.validateResponse(resultObject);
            if (resultObject.has("success")) {
                if (resultObject.optBoolean("success")) {
                    postSuccess(callback, null);
                } else {
                    throw new MLUndefinedException();
                }
            } else if (resultObject.has("number")) {
                int number = resultObject.optInt("number");
                if (number != 1) {
                    throw new MLUndefinedException();
                }
                MLUser currentUser = MLUser.getCurrentUser();
                // With no signed-in user, the callback is still told of success, but no local
                // state changes.
                if (currentUser != null) {
                    currentUser.setEmailVerified(true);
                }
                postSuccess(callback, null);
            } else {
                throw new MLUndefinedException();
            }
        } catch (MLException ex) {
            postFailure(callback, ex);
        }
    }

}
