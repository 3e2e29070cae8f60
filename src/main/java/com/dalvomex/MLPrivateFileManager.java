/*
 * Holds running RestTasks in a static thread-safe map under random UUID keys; addTask or
 * registerTask returns the key that removeTask later takes to drop the entry.
 */
package com.dalvomex;

import com.dalvomex.sdk.RestTask;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The running uploads and downloads of MLPrivateFiles, by task key. */
public final class MLPrivateFileManager {

    private static final Map<String, RestTask> tasks = new ConcurrentHashMap<>();

    private MLPrivateFileManager() {
    }

    /**
     * Each call draws a fresh key, so the same task added twice sits under two keys.
     */
    public static String addTask(RestTask task) {
        String key = UUID.randomUUID().toString();
        tasks.put(key, task);
        return key;
    }

    public static String registerTask(RestTask task) {
        return addTask(task);
    }

    public static void removeTask(String key) {
        tasks.remove(key);
    }
}
