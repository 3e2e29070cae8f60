package com.dalvomex;

import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.sdk.JsonConvertible;
import com.dalvomex.sdk.JsonEncodeContext;
import com.dalvomex.sdk.ObjectLookup;
import com.dalvomex.sdk.ObjectTreeWalker;
import com.dalvomex.sdk.SetOperation;
import com.dalvomex.utils.JSONBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object of a class on the server. Its fields are the server's data with the pending field
 * operations laid over it; a save sends the oldest pending set.
 */
public class MLObject {

    /**
     * Guards serverData and operationSetQueue. MLInstallation takes it too.
     */
    public final Object lock = new Object();

    /** Pending field operations, oldest first; new changes go into the last set. */
    public final LinkedList<Map<String, JsonConvertible>> operationSetQueue = new LinkedList<>();

    final Map<String, Object> serverData = new HashMap<>();
    private final String className;
    String objectId;

    public MLObject(String className) {
        this.className = className;
        // The queue is never empty, because getFirst and getLast rely on at least one set being
        // there.
        operationSetQueue.add(new HashMap<String, JsonConvertible>());
    }

    public static <T extends MLObject> T fromJson(JSONObject json, String className, boolean mustExists) {
        // Only _User gets its own subclass. Every other class, _Installation included, comes back
        // as a plain MLObject.
        MLObject object = "_User".equals(className) ? new MLUser() : new MLObject(className);
        object.applyServerData(json);
        @SuppressWarnings("unchecked")
        T result = (T) object;
        return result;
    }

    public String getClassName() {
        return className;
    }

    public String getObjectId() {
        return objectId;
    }

    public void put(String key, Object value) {
        synchronized (lock) {
            // A later put on the same key in the same set replaces the earlier operation.
            operationSetQueue.getLast().put(key, new SetOperation(value));
        }
    }

    public Object get(String key) {
        synchronized (lock) {
            // Starts from the server value, then applies each set from oldest to newest, so the
            // newest change wins. For example, server 1, then a set of 2, then a set of 3 reads 3.
            Object value = serverData.get(key);
            for (Map<String, JsonConvertible> operations : operationSetQueue) {
                JsonConvertible operation = operations.get(key);
                if (operation != null) {
                    value = operation.apply(value, this, key);
                }
            }
            return value;
        }
    }

    public Set<String> keySet() {
        synchronized (lock) {
            Set<String> keys = new HashSet<>(serverData.keySet());
            for (Map<String, JsonConvertible> operations : operationSetQueue) {
                keys.addAll(operations.keySet());
            }
            return keys;
        }
    }

    /** Drops the field here, without telling the server. */
    public void removeField(String key) {
        synchronized (lock) {
            serverData.remove(key);
            for (Map<String, JsonConvertible> operations : operationSetQueue) {
                operations.remove(key);
            }
        }
    }

    /** A new object, or one with changes the server doesn't have yet. */
    public boolean isDirty() {
        synchronized (lock) {
            for (Map<String, JsonConvertible> operations : operationSetQueue) {
                if (!operations.isEmpty()) return true;
            }
            // With no pending change, the object is dirty only while it has no objectId.
            return objectId == null;
        }
    }

    /** A field that points at an object the server doesn't have yet cannot be saved. */
    public void validateForSave() {
        Map<String, Object> values = new HashMap<>();
        // The values as they will read after the save, pending changes included.
        for (String key : keySet()) {
            values.put(key, get(key));
        }
        new ObjectTreeWalker() {
            @Override
            protected boolean accept(Object object) {
                // Any object reached without an objectId fails the whole save.
                if (object instanceof MLObject && ((MLObject) object).getObjectId() == null) {
                    throw MLExceptionHandler.missingObjectId();
                }
                return true;
            }
        }.walk(values);
    }

    /** Sets the pending changes apart for a request; later changes go into a new set. */
    public void beginRequest() {
        synchronized (lock) {
            // An empty last set is reused, so repeated calls with no changes in between add no
            // sets.
            if (!operationSetQueue.getLast().isEmpty()) {
                operationSetQueue.addLast(new HashMap<String, JsonConvertible>());
            }
        }
    }

    /** The oldest set of changes not yet saved: the one a request sends. */
    public Map<String, JsonConvertible> getPendingOperations() {
        synchronized (lock) {
            // With a single set, this is also the set new changes go into.
            return operationSetQueue.getFirst();
        }
    }

    public JSONObject encodeOperations(Map<String, JsonConvertible> operations, JsonEncodeContext context) {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, JsonConvertible> entry : operations.entrySet()) {
                // A JSONException here is rethrown with the class name.
                json.put(entry.getKey(), entry.getValue().writeJson(context));
            }
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError(className, e);
        }
        return json;
    }

    /** A save of these operations succeeded: they become server data, with the server's answer. */
    public void onSaveResult(JSONObject result, Map<String, JsonConvertible> operations) {
        synchronized (lock) {
            for (Map.Entry<String, JsonConvertible> entry : operations.entrySet()) {
                String key = entry.getKey();
                // Applied onto server data the same way get applies them.
                serverData.put(key, entry.getValue().apply(serverData.get(key), this, key));
            }
            Iterator<Map<String, JsonConvertible>> sets = operationSetQueue.iterator();
            while (sets.hasNext()) {
                // Matched by identity, so an equal set holding other changes stays.
                if (sets.next() == operations) sets.remove();
            }
            if (operationSetQueue.isEmpty()) {
                // Keeps the queue from being empty, as the constructor does.
                operationSetQueue.add(new HashMap<String, JsonConvertible>());
            }
            // The server's answer comes last, so its fields, objectId among them, override the
            // local ones.
            applyServerData(result);
        }
    }

    /** A save failed: its operations go back under the changes made since, which win. */
    public void onSaveFailed(MLException e) {
        synchronized (lock) {
            // With a single set, the failed changes and the new ones already share it, so there is
            // nothing to merge.
            if (operationSetQueue.size() < 2) return;
            Map<String, JsonConvertible> failed = operationSetQueue.removeFirst();
            for (Map.Entry<String, JsonConvertible> entry : failed.entrySet()) {
                // For example, a failed a=1 under a newer a=2 keeps a=2.
                operationSetQueue.getFirst().putIfAbsent(entry.getKey(), entry.getValue());
            }
        }
    }

    /** A fetch answered: the server's data replaces what was known. */
    public void onFetchResult(JSONObject result) {
        synchronized (lock) {
            // Pending operations are kept and still lie over the fresh data.
            serverData.clear();
            applyServerData(result);
        }
    }

    /** Changes not yet sent are dropped from an object about to be deleted. */
    public void beginDelete() {
        synchronized (lock) {
            // Clears only the last set; a set already handed to a request stays until its answer
            // comes back.
            operationSetQueue.getLast().clear();
        }
    }

    public void onDeleteResult() {
        synchronized (lock) {
            // Afterwards the object reads as new: isDirty is true and a save would POST it again.
            objectId = null;
            serverData.clear();
        }
    }

    /**
     * Keys absent from json keep their old values; nothing is removed here.
     */
    protected void applyServerData(JSONObject json) {
        ObjectLookup lookup = new ObjectLookup();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if ("objectId".equals(key)) {
                // optString turns a non-string objectId into text.
                objectId = json.optString(key);
            } else {
                serverData.put(key, lookup.decode(json.opt(key)));
            }
        }
    }

    /**
     * operations.get(i) belongs to objects.get(i), so both lists must have the same length and
     * order.
     */
    public static <T extends MLObject> JSONObject encodeBatchSave(List<T> objects,
            List<Map<String, JsonConvertible>> operations, JsonEncodeContext context) {
        JSONArray requests = new JSONArray();
        for (int i = 0; i < objects.size(); i++) {
            T object = objects.get(i);
            // No objectId means POST to create; otherwise PUT to update.
            requests.put(batchRequest(object.objectId == null ? "POST" : "PUT", object,
                    object.encodeOperations(operations.get(i), context)));
        }
        return new JSONBuilder().putAlways("requests", requests).build();
    }

    public static <T extends MLObject> JSONObject encodeBatchDelete(List<T> objects) {
        JSONArray requests = new JSONArray();
        for (T object : objects) {
            requests.put(batchRequest("DELETE", object, null));
        }
        return new JSONBuilder().putAlways("requests", requests).build();
    }

    /** One request of a batch; its path is relative to the API's root. */
    private static JSONObject batchRequest(String method, MLObject object, JSONObject body) {
        // For example, class Game with id x1 gives /classes/Game/x1, and an object without an id
        // gives /classes/Game.
        return new JSONBuilder()
                .putAlways("method", method)
                .putAlways("path", "/classes/" + object.className + (object.objectId == null ? "" : "/" + object.objectId))
                .putAlways("body", body)
                .build();
    }
}
