/*
 * Uploads an MLPrivateFile from its local path with an HTTP PUT on its own three-thread pool,
 * adding a content hash to the request URL. The constructor registers the task with
 * MLPrivateFileManager and stamps the file with the id. upload() takes the hash from the file or
 * computes an MD5 of the local file, streams the file while posting progress to the UI thread,
 * validates the JSON reply and gives the validated object to the file. Cancellation sets a
 * volatile flag and disconnects any open connection; the task is removed from the manager on every
 * exit path.
 */
package com.dalvomex.sdk;

import android.text.TextUtils;

import com.dalvomex.MLCallback;
import com.dalvomex.MLPrivateFile;
import com.dalvomex.MLPrivateFileManager;
import com.dalvomex.DalvoMex;
import com.dalvomex.ProgressCallback;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.exception.MLServerException;
import com.dalvomex.utils.Md5;
import com.dalvomex.utils.Source;
import com.dalvomex.utils.SourceHandle;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

class UploadHandler extends RestTask {

    /**
     * A separate pool from the one FileUploadTask uses, so private uploads do not wait behind
     * public ones.
     */
    private static final ExecutorService executor;

    static {
        executor = Executors.newFixedThreadPool(3);
    }

    private MLPrivateFile file;
    private String taskId;
    private int timeout;
    private MLCallback callback;
    private ProgressCallback progressCallback;
    private volatile boolean cancelled;
    private HttpURLConnection connection;

    UploadHandler(MLPrivateFile file, int timeout, MLCallback callback,
            ProgressCallback progressCallback) {
        this.file = file;
        this.timeout = timeout;
        this.callback = callback;
        this.progressCallback = progressCallback;
        this.taskId = MLPrivateFileManager.addTask(this);
        this.file.setUploadTaskId(taskId);
    }

    @Override
    public void process() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                MLException e = upload();
                if (isCancelled()) {
                    return;
                }
                // A cancelled task never calls back, whatever upload() returned.
                postResult(callback, null, e);
            }
        });
    }

    @Override
    void cancel() {
        cancelled = true;
        // Can run on a caller's thread while the upload runs on a pool thread; the null check
        // keeps cancel() valid before any connection exists.
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    private boolean isCancelled() {
        return cancelled;
    }

    private MLException upload() {
        if (isCancelled()) {
            MLPrivateFileManager.removeTask(taskId);
            return null;
        }

        InputStream is = null;
        MLException e = null;
        try {
            int timeout = this.timeout > 0 ? this.timeout
                    : 15000;
            String url = task.getRequest().getUrl();
            String hash = null;
            // Compute the content hash when the file doesn't carry one.
            if (!TextUtils.isEmpty(file.getHash())) {
                hash = file.getHash();
            } else {
                is = new FileInputStream(file.getLocalPath());
                // The stream is read here only for hashing; the upload needs its own stream.
                hash = Md5.encode(is);
            }

            is = new FileInputStream(file.getLocalPath());

            // The hash is joined with "&", so the request URL is expected to already contain a
            // query string.
            byte[] response = Source.fromURL(url + "&hash=" + hash)
                    .method("PUT").readTimeout(timeout)
                    .connectTimeout(timeout).headers(task.getRequest().getHeaders())
                    .contentType(file.getContentType())
                    .upload(is, new SourceHandle.ProgressCallback() {
                        @Override
                        public boolean onProgress(final int progress) {
                            // Checked on every progress tick, so a cancel takes effect
                            // mid-transfer; returning false reports it to the uploader.
                            if (isCancelled()) {
                                MLPrivateFileManager.removeTask(taskId);
                                return false;
                            }
                            if (progressCallback != null) {
                                DalvoMex.uiThreadRunner.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressCallback.internalDone(progress,
                                                null);
                                    }
                                });
                            }
                            return true;
                        }
                    });

            if (response == null) {
                throw new MLServerException("Response is empty.");
            }

            JSONObject resultObject = new JSONObject(new String(response));
            // The file gets the object returned by validateResponse, not the raw reply as in
            // FileUploadTask.
            JSONObject map = task.validateResponse(resultObject);
            file.handleUploadResponse(map);

            return null;
        } catch (JSONException exception) {
            e = new MLServerException(exception);
        } catch (SocketTimeoutException exception) {
            // Caught before IOException, its superclass, so timeouts map to the timeout error.
            e = MLExceptionHandler.timeoutError();
        } catch (IOException exception) {
            e = new MLServerException(exception);
        } catch (MLException exception) {
            e = exception;
        } finally {
            // A failure while closing is ignored so it cannot replace the upload's own result.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException exception) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            // Runs on success and on every caught failure, so the manager drops the task once the
            // upload ends.
            MLPrivateFileManager.removeTask(taskId);
        }
        return e;
    }
}
