package com.dalvomex;

import com.dalvomex.sdk.InstallationApi;
import com.dalvomex.sdk.OperationWorker;

/** Saves installations off the calling thread; the callback, if any, comes on the main thread. */
public final class MLInstallationManager {

    private MLInstallationManager() {
    }

    public static void saveInBackground(MLInstallation installation) {
        // The same save, with no callback.
        saveInBackground(installation, null);
    }

    public static void saveInBackground(MLInstallation installation, SaveCallback callback) {
        OperationWorker.run(InstallationApi.saveInstallation(installation, callback));
    }
}
