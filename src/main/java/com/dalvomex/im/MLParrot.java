/*
 * A single shared IM client: init stores the server URL and client id, then listStrangers asks the
 * server for the client's strangers over OkHttp and hands the decoded list, or a ParrotException,
 * to the handler on the main thread. init and listStrangers share the instance lock, while answers
 * arrive later on OkHttp's threads.
 */
package com.dalvomex.im;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dalvomex.im.entity.Stranger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The IM client. Once initialised with the IM server's address and the signed-in client's id it
 * lists the client's strangers, each with the latest message exchanged with them.
 */
public class MLParrot {

    private static final MLParrot instance = new MLParrot();

    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private HttpUrl server;
    private String clientId;

    public static MLParrot getInstance() {
        return instance;
    }

    /** Connects to the IM server as the given client; an empty client id leaves it uninitialised. */
    public synchronized void init(String serverUrl, String clientId) {
        // HttpUrl.get throws IllegalArgumentException for a malformed URL, before either field is
        // assigned, so the previous server and client id stay.
        server = HttpUrl.get(serverUrl);
        this.clientId = TextUtils.isEmpty(clientId) ? null : clientId;
    }

    public synchronized boolean isInited() {
        return clientId != null;
    }

    public synchronized void listStrangers(final DataListHandler<Stranger> handler) {
        // Needs init first, since it reads server. The path resolves against the server URL: a
        // base ending in /api/ gives .../api/strangers, one ending in /api gives .../strangers.
        HttpUrl url = server.newBuilder("strangers").addQueryParameter("clientId", clientId).build();
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(handler, new ParrotException(e.getMessage(), e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read before the status check so an error message can include it.
                    String text = response.body().string();
                    if (!response.isSuccessful()) {
                        fail(handler, new ParrotException("HTTP " + response.code() + ": " + text, null));
                        return;
                    }
                    // A body that is not a JSON list of strangers makes Gson throw a
                    // RuntimeException, caught below.
                    final List<Stranger> strangers = new Gson().fromJson(text, new TypeToken<List<Stranger>>() {
                    }.getType());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onSuccess(strangers);
                        }
                    });
                } catch (IOException | RuntimeException e) {
                    fail(handler, new ParrotException(e.getMessage(), e));
                }
            }
        });
    }

    /**
     * Every failure path posts through here, so onError, like onSuccess, runs on the main thread.
     */
    private void fail(final DataListHandler<?> handler, final ParrotException e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onError(e);
            }
        });
    }
}
