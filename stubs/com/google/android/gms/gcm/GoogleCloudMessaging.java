/*
 * Stand-in for the Google Cloud Messaging client (com.google.android.gms.gcm), which no registry
 * serves and which needs Google's servers: register hands back a registration id for this app
 * and its sender ids, the same one each time. A sender id is a project number; another is
 * refused. It delivers no messages.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static final Map<String, String> registrations = new HashMap<>();

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        // Builds a new object per call; GCM's getInstance returns one shared instance.
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /** Blocks like the real call; throws IOException("INVALID_SENDER") for a sender id that is no number. */
    public String register(String... senderIds) throws IOException {
        for (String senderId : senderIds) {
            if (!senderId.matches("\\d+")) throw new IOException("INVALID_SENDER");
        }
        synchronized (registrations) {
            return registrations.computeIfAbsent(context.getPackageName() + ":" + String.join(",", senderIds),
                    key -> UUID.randomUUID().toString());
        }
    }
}
