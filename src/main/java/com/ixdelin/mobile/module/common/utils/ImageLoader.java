/*
 * Loads a bitmap from a url into an ImageView through a per-call builder. with() binds a
 * main-thread handler, load() and cacheable() set the request, and into() either serves the bitmap
 * from a shared memory cache or fetches it through one shared OkHttpClient. Network work runs on
 * OkHttp's threads, and the view is touched only on the main thread. Failures are logged and leave
 * the view as it was.
 */
package com.ixdelin.mobile.module.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads an image over HTTP into an ImageView: ImageLoader.with(context).load(url).into(view).
 * Cacheable images are kept in memory by their url.
 */
public class ImageLoader {

    private static final OkHttpClient client = new OkHttpClient();
    /**
     * The cache is shared by all loaders, and its limit is 16 MiB counted in bitmap bytes: a
     * 500x500 ARGB_8888 bitmap counts 500*500*4 = 1,000,000.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override
        protected int sizeOf(String url, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    private final Handler handler;
    private String url;
    private boolean cacheable;

    private ImageLoader(Context context) {
        // OkHttp calls back on a background thread, so the bitmap is posted through this
        // main-looper handler before it reaches the view.
        handler = new Handler(context.getMainLooper());
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    public ImageLoader load(String url) {
        this.url = url;
        return this;
    }

    public ImageLoader cacheable(boolean cacheable) {
        this.cacheable = cacheable;
        return this;
    }

    public void into(final ImageView view) {
        // Only cacheable loads read the cache; a load without cacheable(true) always goes to the
        // network, even for a cached url.
        Bitmap cached = cacheable ? cache.get(url) : null;
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        // load() must have set a url first, because Request.Builder.url throws on a null or
        // malformed one.
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w("ImageLoader", url, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A failed HTTP status gives null here, and so does a body that does not decode as
                // an image.
                final Bitmap bitmap = response.isSuccessful()
                        ? BitmapFactory.decodeStream(response.body().byteStream()) : null;
                // The code stays readable after closing, so the log line below still reports the
                // status.
                response.close();
                if (bitmap == null) {
                    Log.w("ImageLoader", url + ": no image (HTTP " + response.code() + ")");
                    return;
                }
                if (cacheable) {
                    cache.put(url, bitmap);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }
}
