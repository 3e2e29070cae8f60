/*
 * Builds the FileOperations behind user accounts: log-in by credentials or linked auth data,
 * log-in by session token, sign-up, password reset, email verification, password and username
 * checks, password change, deletion and saving. Each method checks its required inputs first and
 * builds a JSON body or a query URL. It then picks its headers: buildHeaders(false) for most
 * calls, buildHeaders(true) in changePassword, and the user's session token in delete and save.
 * The request goes to a task that handles the reply. signUp and save route through
 * ObjectRequests.saveObjectAt when the user already exists or an anonymous current user takes over
 * the new credentials.
 */
package com.dalvomex.sdk;

import android.net.Uri;
import android.text.TextUtils;

import com.dalvomex.ChangePasswordCallback;
import com.dalvomex.CheckPasswordCallback;
import com.dalvomex.DeleteCallback;
import com.dalvomex.LogInCallback;
import com.dalvomex.MLAnonymousUtils;
import com.dalvomex.MLHeaders;
import com.dalvomex.MLInstallation;
import com.dalvomex.MLRequest;
import com.dalvomex.MLUser;
import com.dalvomex.DalvoMex;
import com.dalvomex.RequestEmailVerifyCallback;
import com.dalvomex.RequestPasswordResetCallback;
import com.dalvomex.SaveCallback;
import com.dalvomex.SignUpCallback;
import com.dalvomex.ValidateUsernameCallback;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.JSONBuilder;
import com.dalvomex.utils.Validator;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRequests {

    /**
     * Linked auth data decides the mode. With none, username and password are required and travel
     * in the URL with method 0. With some, the encoded user is sent to users with method 1 and the
     * credentials are not checked here.
     */
    public static <T extends MLUser> FileOperation logIn(T user, final LogInCallback doneCallback) {
        Validator.assertNotNull(user, "User");
        if (user.getLinkedAuthData().isEmpty()) {
            Validator.assertNotNull(user.getUserName(), "Username");
            Validator.assertNotNull(user.getPassword(), "Password");
        }

        // Create the request
        String url = String.format("%s/%s", DalvoMex.apiUrl, user.getLinkedAuthData().isEmpty() ? "login?" +
                "username=" + Uri.encode(user.getUserName()) + "&password=" + Uri.encode(user.getPassword()) +
                "&installationId=" + MLInstallation.getCurrentInstallationId() : "users");

        // Username/password log-in without a body, linked log-in with the encoded user as body
        int method = user.getLinkedAuthData().isEmpty() ? 0 : 1;

        // Pending operations are encoded and installationIds added in both modes, but the body is
        // attached only for method 1; UserAuthTask receives the same field map.
        Map<String, JsonConvertible> field = user.getPendingOperations();
        JSONObject encoded = user.encodeOperations(field, ObjectEncoder.getInstance());

        JSONArray installIds = new JSONArray();
        // installationIds is a one-element array holding the current installation id.
        installIds.put(MLInstallation.getCurrentInstallationId());
        try {
            encoded.put("installationIds", installIds);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("installationIds", e);
        }

        MLRequest.Builder builder = new MLRequest.Builder()
                .url(url)
                .method(method)
                .headers(MLHeaders.buildHeaders(false));
        if (method == 1) {
            builder.body(MLRequest.Body.from(encoded));
        }
        MLRequest request = builder.build();

        return new FileOperation(request, new UserAuthTask(user, field, doneCallback));
    }

    public static <T extends MLUser> FileOperation signUp(T user, final SignUpCallback doneCallback) {
        Validator.assertNotNull(user, "User");
        // Username and password are required even when the user already has an object id and only
        // gets saved.
        Validator.assertNotNull(user.getUserName(), "Username");
        Validator.assertNotNull(user.getPassword(), "Password");

        // The state checks, the anonymous merge and the building of the returned save operations
        // all happen while user.lock is held.
        synchronized (user.lock) {
            if (user.getObjectId() != null) {
                // An existing user may continue only when its auth data equals JSONObject.NULL.
                // This class's save then requires the user to be authenticated, and the callback
                // gets a null result with the save's exception.
                if (!JSONObject.NULL.equals(user.getAuthData())) {
                    throw new IllegalArgumentException(
                            "Cannot sign up a user that has already signed up.");
                } else {
                    // Save any outstanding changes and report the result as the sign-up result.
                    return save(user, new SaveCallback() {
                        @Override
                        public void done(MLException e) {
                            if (doneCallback != null) {
                                doneCallback.internalDone(null, e);
                            }
                        }
                    });
                }
            }
            // More than one queued operation set is refused with the same already-signed-up
            // message.
            if (user.operationSetQueue.size() > 1) {
                throw new IllegalArgumentException(
                        "Cannot sign up a user that has already signed up.");
            }

            MLUser current = MLUser.getCurrentUser();
            // When the current user is linked anonymously, the new credentials are moved onto that
            // user instead of creating another account; signing up the current user itself is
            // rejected.
            if (current != null && MLAnonymousUtils.isLinked(current)) {
                if (current == user) {
                    throw new IllegalArgumentException(
                            "Attempt to merge currentUser with itself.");
                }
                // We will link this user with the anonymous user.
                user.validateForSave();
                current.validateForSave();
                // Remember the old values in case the save fails.
                final JSONObject oldAnonymousData = current.getAuthData();
                final String oldUsername = current.getUserName();
                final String oldPassword = current.getPassword();

                // current takes user's data, username and password, and user is reset, so the save
                // below sends everything from current.
                current.copyFrom(user);
                current.setUserName(user.getUserName());
                current.setPassword(user.getPassword());
                user.resetState();

                // Save the current user and merge
                return save(current, new SaveCallback() {
                    @Override
                    public void done(MLException e) {
                        if (e != null) {
                            // On failure the username and password are restored only if they were
                            // non-null, while the auth data is always restored; user stays in its
                            // reset state.
                            synchronized (current.lock) {
                                if (oldUsername != null) {
                                    current.setUserName(oldUsername);
                                }
                                if (oldPassword != null) {
                                    current.setPassword(oldPassword);
                                }
                                current.setAuthData(oldAnonymousData);
                            }
                        } else {
                            // The sign-up succeeded.
                            user.removeField("password");
                            // The password field is removed from user before current's data is
                            // merged in, and user is then marked clean.
                            user.mergeFrom(current);
                            user.markClean();
                        }

                        // Both outcomes reach the callback with a null result; e is null on
                        // success.
                        if (doneCallback != null) {
                            doneCallback.internalDone(null, e);
                        }
                    }
                });
            }
        }

        // Create the request
        String url = String.format("%s/users", DalvoMex.apiUrl);
        // In the normal path the encoded operations are sent with method 1 to users;
        // UserUpdateTask gets the same field map.
        Map<String, JsonConvertible> field = user.getPendingOperations();
        JSONObject encoded = user.encodeOperations(field, ObjectEncoder.getInstance());

        JSONArray installIds = new JSONArray();
        installIds.put(MLInstallation.getCurrentInstallationId());

        try {
            // The password is written into the body explicitly, on top of whatever the pending
            // operations encoded.
            encoded.put("password", user.getPassword());
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("password", e);
        }
        try {
            encoded.put("installationIds", installIds);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("installationIds", e);
        }
        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(1)
                .body(MLRequest.Body.from(encoded))
                .headers(MLHeaders.buildHeaders(false))
                .build();

        return new FileOperation(request, new UserUpdateTask(user, field, doneCallback));
    }

    /**
     * A null or empty token fails with notAuthenticated before any request is built.
     */
    public static <T extends MLUser> FileOperation logInWithSession(String sessionToken, LogInCallback doneCallback) {
        if (TextUtils.isEmpty(sessionToken)) {
            throw MLExceptionHandler.notAuthenticated();
        }

        // Create the request
        String url = String.format("%s/users/me", DalvoMex.apiUrl);
        Map<String, String> headers = MLHeaders.buildHeaders(false);
        MLHeaders.putSessionToken(headers, sessionToken);
        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(0)
                .headers(headers).build();

        // A fresh MLUser carrying only the token is handed to UserAuthTask, with null in place of
        // pending operations.
        MLUser user = new MLUser();
        user.setSessionToken(sessionToken);

        return new FileOperation(request, new UserAuthTask(user, null, doneCallback));
    }

    public static <T extends MLUser> FileOperation requestPasswordReset(
            String email, RequestPasswordResetCallback doneCallback) {
        Validator.assertNotNull(email, "Email");

        // Create the request
        String url = String.format("%s/requestPasswordReset", DalvoMex.apiUrl);
        // The body holds only the email, and VoidRequestTask handles the reply.
        JSONObject encoded = new JSONBuilder()
                .putAlways("email", email)
                .build();

        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(1)
                .body(MLRequest.Body.from(encoded))
                .headers(MLHeaders.buildHeaders(false))
                .build();

        return new FileOperation(request, new VoidRequestTask(doneCallback));
    }

    public static FileOperation requestEmailVerify(
            String email, RequestEmailVerifyCallback doneCallback) {
        Validator.assertNotNull(email, "Email");

        // Create the request
        String url = String.format("%s/requestEmailVerify", DalvoMex.apiUrl);
        // Same shape as requestPasswordReset, aimed at requestEmailVerify.
        JSONObject encoded = new JSONBuilder()
                .putAlways("email", email)
                .build();

        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(1)
                .body(MLRequest.Body.from(encoded))
                .headers(MLHeaders.buildHeaders(false))
                .build();

        return new FileOperation(request, new VoidRequestTask(doneCallback));
    }

    /**
     * Verifies the email with the code the server mailed for requestEmailVerify; on success the
     * current user is marked verified.
     */
    public static FileOperation verifyEmail(String email, String code, RequestEmailVerifyCallback doneCallback) {
        Validator.assertNotNull(email, "Email");
        Validator.assertNotNull(code, "Code");

        // Create the request
        String url = String.format("%s/verifyEmail", DalvoMex.apiUrl);
        // The body pairs the two inputs as {"email": <email>, "code": <code>}.
        JSONObject encoded = new JSONBuilder()
                .putAlways("email", email)
                .putAlways("code", code)
                .build();
        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(1)
                .body(MLRequest.Body.from(encoded))
                .headers(MLHeaders.buildHeaders(false))
                .build();

        return new FileOperation(request, new EmailVerifyTask(doneCallback));
    }

    /**
     * Both credentials go in the body to users/checkPassword, and VerifyTask delivers the reply to
     * the callback.
     */
    public static FileOperation checkPassword(String username, String password, CheckPasswordCallback doneCallback) {
        Validator.assertNotNull(username, "Username");
        Validator.assertNotNull(password, "Password");

        // Create the request
        String url = String.format("%s/users/checkPassword", DalvoMex.apiUrl);
        JSONObject encoded = new JSONBuilder()
                .putAlways("username", username)
                .putAlways("password", password)
                .build();
        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(1)
                .body(MLRequest.Body.from(encoded))
                .headers(MLHeaders.buildHeaders(false))
                .build();

        return new FileOperation(request, new VerifyTask(doneCallback));
    }

    /**
     * Only the username is sent, to users/validate; VerifyTask handles the reply as in
     * checkPassword.
     */
    public static FileOperation validateUsername(String username, ValidateUsernameCallback doneCallback) {
        Validator.assertNotNull(username, "Username");

        // Create the request
        String url = String.format("%s/users/validate", DalvoMex.apiUrl);
        JSONObject encoded = new JSONBuilder()
                .putAlways("username", username)
                .build();
        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(1)
                .body(MLRequest.Body.from(encoded))
                .headers(MLHeaders.buildHeaders(false))
                .build();

        return new FileOperation(request, new VerifyTask(doneCallback));
    }

    /**
     * Requires an object id. The user's current password is sent as the only field, with method 2,
     * to classes/<className>/<objectId>, and this is the one call in this class that uses
     * buildHeaders(true).
     */
    public static FileOperation changePassword(MLUser user, ChangePasswordCallback callback) {
        Validator.assertNotNull(user, "user");

        if (TextUtils.isEmpty(user.getObjectId())) {
            throw MLExceptionHandler.missingObjectId();
        }

        // Create the request
        String url = String.format("%s/classes/%s/%s", DalvoMex.apiUrl, user.getClassName(), user.getObjectId());
        JSONObject encoded = new JSONBuilder()
                .putAlways("password", user.getPassword())
                .build();
        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(2)
                .body(MLRequest.Body.from(encoded))
                .headers(MLHeaders.buildHeaders(true))
                .build();

        return new FileOperation(request, new VoidRequestTask(callback));
    }

    /**
     * Requires an object id and an authenticated user, and both checks come before beginDelete.
     * The request goes to users/<objectId> with headers built from the user's own session token.
     */
    public static FileOperation delete(MLUser user, DeleteCallback callback) {
        Validator.assertNotNull(user, "user");

        if (TextUtils.isEmpty(user.getObjectId())) {
            throw MLExceptionHandler.missingObjectId();
        }

        if (!user.isAuthenticated()) {
            throw MLExceptionHandler.notAuthenticated();
        }

        user.beginDelete();
        // Create the request
        String url = String.format("%s/users/%s", DalvoMex.apiUrl, user.getObjectId());

        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(3)
                .headers(MLHeaders.sessionHeaders(user.getSessionToken()))
                .build();

        return new FileOperation(request, new ObjectDeleteTask(user, callback)) {
            @Override
            public JSONObject validateResponse(JSONObject result) throws MLException {
                JSONObject object = super.validateResponse(result);
                // As in ObjectRequests.delete, a "number" of 0 in an otherwise valid response
                // becomes deleteFailed.
                if (result.has("number") && result.optInt("number") == 0) {
                    throw MLExceptionHandler.deleteFailed();
                }
                return object;
            }
        };
    }

    /**
     * Only authenticated users can be saved. A user with an id is saved at users/<objectId> and
     * one without at users, and saveObjectAt puts the user's session token in the headers.
     */
    public static FileOperation save(MLUser user, SaveCallback callback) {
        Validator.assertNotNull(user, "user");
        if (!user.isAuthenticated()) {
            throw MLExceptionHandler.notAuthenticated();
        }
        if (user.getObjectId() != null) {
            return ObjectRequests.saveObjectAt("users/" + user.getObjectId(), user.getSessionToken(), user, callback);
        }
        return ObjectRequests.saveObjectAt("users", user.getSessionToken(), user, callback);
    }
}
