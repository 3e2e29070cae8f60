package com.dalvomex;

import android.content.Context;
import android.os.Handler;

import com.dalvomex.sdk.CallbackHandlerThread;
import com.dalvomex.sdk.CrashHandler;
import com.dalvomex.sdk.PushRouter;
import com.dalvomex.utils.ManifestInfo;

import org.json.JSONObject;

/**
 * The SDK's entry: initialize(...) once at the app's start. The server address comes from the
 * manifest meta-data com.dalvomex.ServerUrl; every URL of the SDK derives from it.
 */
public final class DalvoMex {

    /**
     * These are null until initialize runs. apiUrl is serverUrl plus "/2.0", so a server "S" gives
     * "S/2.0". filesUrl and baseUrl hold the same value.
     */
    public static String serverUrl;
    public static String apiUrl;
    public static String filesUrl;
    public static String baseUrl;

    /** Gives the main-thread handler that the tasks post their callbacks to. */
    public static CallbackHandlerThread callbackThread;
    /** Posts to the main thread. */
    public static Handler uiThreadRunner;
    /** The app's receiver of push messages: manifest meta-data com.dalvomex.push.receiver. */
    public static String receiverClassName;

    /**
     * MLHeaders sends this as X-ML-APIKey.
     */
    static String clientKey;
    private static String applicationId;
    private static Context applicationContext;

    private DalvoMex() {
    }

    /**
     * Call this before any other SDK use, because the URLs, headers and preferences name all read
     * what it sets.
     */
    public static void initialize(Context context, String applicationId, String clientKey) {
        // An installation saved from here on is kept under this app, not under one set up before.
        synchronized (MLInstallation.class) {
            MLInstallation.currentInstallation = null;
        }
        // Keeps the application context, so the static field never holds an activity.
        applicationContext = context.getApplicationContext();
        DalvoMex.applicationId = applicationId;
        DalvoMex.clientKey = clientKey;
        serverUrl = ManifestInfo.getApplicationMetaData(applicationContext).getString("com.dalvomex.ServerUrl");
        apiUrl = serverUrl + "/2.0";
        filesUrl = apiUrl;
        baseUrl = apiUrl;
        receiverClassName = ManifestInfo.getApplicationMetaData(applicationContext).getString("com.dalvomex.push.receiver");
        callbackThread = new CallbackHandlerThread("DalvoMex");
        uiThreadRunner = callbackThread.getMainHandler();
        // The current user is read again from this start's preferences.
        MLUser.currentUser = null;
        CrashHandler.setupCrashHandler(applicationContext);
        // Push runs in the manifest's push type; without one the installation is only saved.
        PushRouter.startPushService(applicationContext);
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * One preferences file per app id: id "abc" gives "com.dalvomex.abc".
     */
    public static String getPreferencesName() {
        return "com.dalvomex." + applicationId;
    }

    /** The plain values a field may hold; the SDK's own types are encoded before this check. */
    public static boolean isValidType(Object value) {
        // JSONObject.NULL is compared by identity, so a Java null is not a valid value.
        return value instanceof String || value instanceof Number || value instanceof Boolean
                || value == JSONObject.NULL;
    }
}
