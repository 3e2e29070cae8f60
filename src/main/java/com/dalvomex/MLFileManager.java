package com.dalvomex;

import com.dalvomex.sdk.OperationWorker;
import com.dalvomex.sdk.RestTask;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The running uploads of MLFiles, by task id, so that one can be cancelled. */
public final class MLFileManager {

    private static final Map<String, RestTask> tasks = new ConcurrentHashMap<>();

    private MLFileManager() {
    }

    public static String addTask(RestTask task) {
        // A random UUID, so task ids do not collide in practice.
        String id = UUID.randomUUID().toString();
        tasks.put(id, task);
        return id;
    }

    public static void removeTask(String id) {
        // An unknown id changes nothing.
        tasks.remove(id);
    }

    /** Stops the task of this id, which then reports nothing; an id that has ended is ignored. */
    public static void cancel(String id) {
        // The id is removed before cancelling, so a second cancel of the same id does nothing.
        RestTask task = tasks.remove(id);
        if (task != null) {
            OperationWorker.cancel(task);
        }
    }
}
