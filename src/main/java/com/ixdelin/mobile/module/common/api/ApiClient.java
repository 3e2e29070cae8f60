/*
 * A lazily created client for the app API. It reads its base address and app id from resources
 * through the app object, so CommonModule must exist first. Every call goes through enqueue:
 * OkHttp runs the request on its own thread. The body is read and converted there, and the handler
 * posts success or failure to the main thread.
 */
package com.ixdelin.mobile.module.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixdelin.mobile.module.common.CommonModule;
import com.ixdelin.mobile.module.common.R;
import com.ixdelin.mobile.module.common.models.Domain;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collections;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The app's own API, at the address of the app_api_url setting.
 */
public class ApiClient {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static ApiClient instance;

    private final OkHttpClient client = new OkHttpClient();
    /**
     * Bound to the main looper; OkHttp's callbacks run off it, so each answer is posted through
     * this.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();
    private final HttpUrl baseUrl;
    private final String appId;

    private ApiClient(Context context) {
        baseUrl = HttpUrl.get(context.getString(R.string.app_api_url));
        appId = context.getString(R.string.app_id);
    }

    /**
     * synchronized so two threads can't both see null and build two clients.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient(CommonModule.getInstance());
        }
        return instance;
    }

    public void getDomain(ApiCallbacks.Callback<Domain> callback) {
        get(url("domain").addQueryParameter("appId", appId).build(), Domain.class, callback);
    }

    public void verifyPickUpCode(String code, ApiCallbacks.Callback<ResponseBody> callback) {
        // The body is {"code": "<code>"} as JSON.
        RequestBody body = RequestBody.create(JSON, gson.toJson(Collections.singletonMap("code", code)));
        // resolve follows relative URL rules, so whether the base's last path segment is kept
        // depends on its trailing slash.
        enqueue(new Request.Builder().url(baseUrl.resolve("pickUpCodes/verify")).post(body).build(), ResponseBody.class, callback);
    }

    /** The address of path under the app API, for adding query parameters. */
    public HttpUrl.Builder url(String path) {
        // Resolves path against the base URL and returns a builder for adding query parameters.
        return baseUrl.newBuilder(path);
    }

    /** GETs the address and answers with its body as the given type. */
    public <T> void get(HttpUrl url, Type type, ApiCallbacks.Callback<T> callback) {
        enqueue(new Request.Builder().url(url).build(), type, callback);
    }

    /**
     * Runs the request and answers on the main thread: the body as the given type, or a failure
     * with the "error" text of an unsuccessful answer.
     */
    @SuppressWarnings("unchecked")
    private <T> void enqueue(Request request, final Type type, final ApiCallbacks.Callback<T> callback) {
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                // The body can only be read once, so it is read here into text and later parts use
                // that.
                String text = body.string();
                if (!response.isSuccessful()) {
                    // Only text starting with "{" is parsed for an "error" field; otherwise the
                    // message is e.g. "HTTP 404".
                    JsonObject error = text.startsWith("{") ? gson.fromJson(text, JsonObject.class) : null;
                    fail(callback, new IOException(error != null && error.has("error")
                            ? error.get("error").getAsString() : "HTTP " + response.code()));
                    return;
                }
                // Callers asking for ResponseBody get a new body built from the text, since the
                // original is already used up; other types are parsed by Gson.
                final T result = type == ResponseBody.class
                        ? (T) ResponseBody.create(body.contentType(), text) : gson.<T>fromJson(text, type);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(result);
                    }
                });
            }
        });
    }

    /**
     * Failures, network or HTTP, all reach onFail on the main thread.
     */
    private void fail(final ApiCallbacks.Callback<?> callback, final Throwable e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFail(e);
            }
        });
    }
}
