/*
 * Returns FileOperation objects that fetch or save an installation record. fetchInstallation needs
 * an object id and targets serverUrl/installations/<id>, handing the response to ObjectFetchTask.
 * saveInstallation posts to "installations" when the object has no id and to "installations/<id>"
 * when it has one. An unchanged object gets an already completed operation instead.
 */
package com.dalvomex.sdk;

import android.text.TextUtils;

import com.dalvomex.GetCallback;
import com.dalvomex.MLHeaders;
import com.dalvomex.MLInstallation;
import com.dalvomex.MLRequest;
import com.dalvomex.DalvoMex;
import com.dalvomex.SaveCallback;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.Validator;

public class InstallationApi {
    /**
     * fetch Installation。
     */
    public static <T extends MLInstallation> FileOperation fetchInstallation(T objectToFetch, GetCallback<T> callback) {
        if (TextUtils.isEmpty(objectToFetch.getObjectId())) {
            throw MLExceptionHandler.missingObjectId();
        }
        String url = String.format("%s/installations/%s", DalvoMex.serverUrl, objectToFetch.getObjectId());
        return FileOperation.create(new MLRequest.Builder().url(url).method(0).headers(MLHeaders.defaultHeaders()).build(),
                new ObjectFetchTask(objectToFetch, callback));
    }

    /**
     * 保存Installation对象。
     */
    public static FileOperation saveInstallation(final MLInstallation objectToSave, final SaveCallback callback) {
        Validator.assertNotNull(objectToSave, "Object");
        if (TextUtils.isEmpty(objectToSave.getClassName())) {
            throw MLExceptionHandler.missingClassName();
        }
        // Runs before the dirty check so changed device data alone is enough to trigger a save.
        objectToSave.updateDeviceFields();
        if (!objectToSave.isDirty()) {
            return FileOperation.completed(callback, null, null);
        }
        objectToSave.prepareSave();
        String path = "installations";
        if (objectToSave.getObjectId() != null) {
            path += "/" + objectToSave.getObjectId();
        }
        return ObjectRequests.saveObjectAt(path, null, objectToSave, callback);
    }

}
