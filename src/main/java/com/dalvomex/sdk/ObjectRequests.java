/*
 * Builds the FileOperations that save, fetch and delete MLObjects, singly or in batches of at most
 * 50. Each path checks the class name, and the object id wherever the URL needs one, before
 * changing any object. The save and delete paths then call beginRequest or beginDelete and encode
 * pending operations with the shared ObjectEncoder. Each request is paired with a task that
 * receives the objects and callback. Saves with nothing dirty return FileOperation.completed
 * instead of a request. The single save and the single delete also treat a "number" of 0 in the
 * response as failure.
 */
package com.dalvomex.sdk;

import android.text.TextUtils;

import com.dalvomex.DeleteCallback;
import com.dalvomex.GetCallback;
import com.dalvomex.MLHeaders;
import com.dalvomex.MLObject;
import com.dalvomex.MLRequest;
import com.dalvomex.DalvoMex;
import com.dalvomex.SaveCallback;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ObjectRequests {

    /**
     * Saves to an explicit path relative to apiUrl with an optional session token; save below and
     * UserRequests.save choose the path.
     */
    public static FileOperation saveObjectAt(String path, String sessionToken, MLObject object, SaveCallback doneCallback) {
        Validator.assertNotNull(object, "Object");
        if (TextUtils.isEmpty(object.getClassName())) {
            throw MLExceptionHandler.missingClassName();
        }

        // Validate
        object.validateForSave();

        if (!object.isDirty()) {
            // Cancel the save since there is nothing to save.
            return FileOperation.completed(doneCallback, null, null);
        }

        object.beginRequest();

        // Create the request
        String url = String.format("%s/%s", DalvoMex.apiUrl, path);

        // An object without an id is sent with method 1, one with an id with method 2.
        int method = object.getObjectId() == null ? 1 : 2;

        // The same map instance that is encoded here is handed to ObjectSaveTask with the object
        // and callback.
        Map<String, JsonConvertible> field = object.getPendingOperations();
        JSONObject encoded = object.encodeOperations(field, ObjectEncoder.getInstance());
        Map<String, String> headers = MLHeaders.defaultHeaders();
        // The session token is added to the default headers; save passes null here.
        MLHeaders.putSessionToken(headers, sessionToken);
        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(method)
                .body(MLRequest.Body.from(encoded))
                .headers(headers)
                .build();

        return new FileOperation(request, new ObjectSaveTask(object, field, doneCallback)) {
            @Override
            public JSONObject validateResponse(JSONObject result) throws MLException {
                JSONObject object = super.validateResponse(result);
                // After Validator accepts the response, a "number" key whose optInt is 0 (a
                // non-numeric value also yields 0) is raised as updateFailed.
                if (result.has("number") && result.optInt("number") == 0) {
                    throw MLExceptionHandler.updateFailed();
                }
                return object;
            }
        };
    }

    /**
     * Builds the path classes/<className>, or classes/<className>/<objectId> when the id is set;
     * class Note with id abc gives classes/Note/abc. No session token is sent.
     */
    public static FileOperation save(MLObject object, SaveCallback doneCallback) {
        Validator.assertNotNull(object, "Object");
        if (TextUtils.isEmpty(object.getClassName())) {
            throw MLExceptionHandler.missingClassName();
        }

        // Validate
        object.validateForSave();

        if (!object.isDirty()) {
            // Cancel the save since there is nothing to save.
            return FileOperation.completed(doneCallback, null, null);
        }

        object.beginRequest();

        return saveObjectAt(String.format("classes/%s%s", object.getClassName(), object.getObjectId() == null ? "" : ("/" + object.getObjectId())), null, object, doneCallback);
    }

    /**
     * Fetches the object with the data from the server.
     */
    public static <T extends MLObject> FileOperation fetch(T object, GetCallback<T> doneCallback) {
        // Class name and object id must both be non-empty because both form the URL, as in
        // classes/Note/abc.
        Validator.assertNotNull(object, "Object");

        if (TextUtils.isEmpty(object.getClassName())) {
            throw MLExceptionHandler.missingClassName();
        }
        if (TextUtils.isEmpty(object.getObjectId())) {
            throw MLExceptionHandler.missingObjectId();
        }

        // Create the request
        String url = String.format("%s/classes/%s/%s", DalvoMex.apiUrl, object.getClassName(), object.getObjectId());

        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(0)
                .headers(MLHeaders.defaultHeaders())
                .build();

        return new FileOperation(request, new ObjectFetchTask(object, doneCallback));
    }

    public static FileOperation delete(MLObject object, DeleteCallback callback) {
        Validator.assertNotNull(object, "Object");

        if (TextUtils.isEmpty(object.getClassName())) {
            throw MLExceptionHandler.missingClassName();
        }
        if (TextUtils.isEmpty(object.getObjectId())) {
            throw MLExceptionHandler.missingObjectId();
        }

        // beginDelete runs only after both checks pass, so a rejected call never reaches it.
        object.beginDelete();

        // Create the request
        String url = String.format("%s/classes/%s/%s", DalvoMex.apiUrl, object.getClassName(), object.getObjectId());

        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(3)
                .headers(MLHeaders.defaultHeaders())
                .build();

        return new FileOperation(request, new ObjectDeleteTask(object, callback)) {
            @Override
            public JSONObject validateResponse(JSONObject result) throws MLException {
                JSONObject object = super.validateResponse(result);
                // Same rule as in saveObjectAt, but a "number" of 0 is raised as deleteFailed.
                if (result.has("number") && result.optInt("number") == 0) {
                    throw MLExceptionHandler.deleteFailed();
                }
                return object;
            }
        };
    }

    public static <T extends MLObject> FileOperation saveAll(List<T> objects, SaveCallback callback) {
        Validator.assertNotNull(objects, "Objects");
        // A list of 51 objects throws batchOverflow before any element is checked; exactly 50 is
        // accepted.
        if (objects.size() > 50) throw MLExceptionHandler.batchOverflow();

        boolean dirty = false;
        // Validate the objects
        for (T object : objects) {
            Validator.assertNotNull(object, "Object");
            if (TextUtils.isEmpty(object.getClassName())) {
                throw MLExceptionHandler.missingClassName();
            }

            if (object.isDirty()) dirty = true;
        }
        // One dirty object is enough to send the batch, and then every object in the list, clean
        // ones included, gets beginRequest and contributes its pending operations.
        if (!dirty) {
            // Cancel the save since there is nothing to save.
            return FileOperation.completed(callback, null, null);
        }

        for (T o : objects) {
            o.beginRequest();
        }

        // Create the request
        String url = String.format("%s/batch", DalvoMex.apiUrl);
        // Entry i of fieldsList holds the pending operations of objects.get(i), and the same list
        // goes to BatchObjectSaveTask.
        List<Map<String, JsonConvertible>> fieldsList = new ArrayList<Map<String, JsonConvertible>>();
        for (T o : objects) {
            fieldsList.add(o.getPendingOperations());
        }
        JSONObject encoded = MLObject.encodeBatchSave(objects, fieldsList, ObjectEncoder.getInstance());
        MLRequest request = new MLRequest.Builder().url(url).method(1)
                .body(MLRequest.Body.from(encoded)).headers(MLHeaders.defaultHeaders()).build();

        return new FileOperation(request, new BatchObjectSaveTask(objects, fieldsList, callback));
    }

    public static <T extends MLObject> FileOperation deleteAll(List<T> objects, DeleteCallback callback) {
        Validator.assertNotNull(objects, "Objects");
        // Unlike saveAll, no dirty check follows, so an empty list still builds a batch request.
        if (objects.size() > 50) {
            throw MLExceptionHandler.batchOverflow();
        }

        // Validate the objects
        for (T object : objects) {
            Validator.assertNotNull(object, "Object");

            if (TextUtils.isEmpty(object.getClassName())) {
                throw MLExceptionHandler.missingClassName();
            }
            if (TextUtils.isEmpty(object.getObjectId())) {
                throw MLExceptionHandler.missingObjectId();
            }
            // beginRequest is called inside the validation loop, so when a later object fails a
            // check the earlier ones have already been marked.
            object.beginRequest();
        }

        // Create the request
        String url = String.format("%s/batch", DalvoMex.apiUrl);
        JSONObject encoded = MLObject.encodeBatchDelete(objects);
        MLRequest request = new MLRequest.Builder().url(url).method(1)
                .body(MLRequest.Body.from(encoded)).headers(MLHeaders.defaultHeaders()).build();

        return new FileOperation(request, new BatchObjectTask<>(objects, callback));
    }

}
