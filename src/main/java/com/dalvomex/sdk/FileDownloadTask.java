/*
 * Fetches a file's bytes over HTTP on the worker thread: process calls download, which streams the
 * body into memory while posting percentages, then writes the bytes to the local file and returns
 * them for the success callback; an I/O failure becomes a failure callback instead.
 */
package com.dalvomex.sdk;

import com.dalvomex.DalvoMex;
import com.dalvomex.GetDataCallback;
import com.dalvomex.MLFile;
import com.dalvomex.ProgressCallback;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.exception.MLServerException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Downloads an MLFile's url to its local file (one in the app's cache folder, named as the file,
 * where it has none), reporting progress; the callback gets the bytes.
 */
class FileDownloadTask extends RestTask {

    private final MLFile file;
    private final GetDataCallback callback;
    private final ProgressCallback progressCallback;

    FileDownloadTask(MLFile file, GetDataCallback callback, ProgressCallback progressCallback) {
        this.file = file;
        this.callback = callback;
        this.progressCallback = progressCallback;
    }

    @Override
    public void process() {
        try {
            postSuccess(callback, download());
        } catch (SocketTimeoutException e) {
            postFailure(callback, MLExceptionHandler.timeoutError());
        } catch (IOException e) {
            postFailure(callback, new MLServerException(e));
        }
    }

    private byte[] download() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(file.getUrl()).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            // The length is -1 when the server does not send it; then no progress is posted.
            int size = connection.getContentLength();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                data.write(buffer, 0, n);
                if (size > 0) {
                    // Widened to long so large files do not overflow the product: 4,096 of 16,384
                    // bytes posts 25.
                    postResult(progressCallback, (int) (data.size() * 100L / size), null);
                }
            }
        } finally {
            connection.disconnect();
        }
        if (file.getLocalPath() == null) {
            file.setLocalPath(new File(DalvoMex.getApplicationContext().getCacheDir(), file.getName()).getPath());
        }
        // The local file is written only after the whole body has arrived, so a failed download
        // does not touch it.
        try (OutputStream out = new FileOutputStream(file.getLocalFile())) {
            data.writeTo(out);
        }
        return data.toByteArray();
    }
}
