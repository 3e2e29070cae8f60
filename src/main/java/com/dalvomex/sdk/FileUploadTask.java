/*
 * Uploads an MLFile's content with an HTTP PUT on a worker pool shared by every instance, then
 * reports one result to the callback. The constructor registers the task with MLFileManager and
 * stamps the file with the returned id. process() queues upload(), which streams the data, posts
 * progress ticks to the UI thread, parses the JSON reply and hands it to the file. Cancellation is
 * a volatile flag, checked before starting, on each progress tick and after the upload. The id is
 * removed from the manager on every exit path.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.MLFile;
import com.dalvomex.MLFileManager;
import com.dalvomex.DalvoMex;
import com.dalvomex.ProgressCallback;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.exception.MLServerException;
import com.dalvomex.utils.Source;
import com.dalvomex.utils.SourceHandle;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

class FileUploadTask extends RestTask {

    /**
     * Static and shared by every instance, so at most three uploads run at once and later ones
     * wait in the pool's queue.
     */
    private static final ExecutorService executor;

    static {
        executor = Executors.newFixedThreadPool(3);
    }

    private MLFile file;
    private String taskId;
    private int timeout;
    private MLCallback callback;
    private ProgressCallback progressCallback;
    private volatile boolean cancelled;

    FileUploadTask(MLFile file, int timeout, MLCallback callback,
            ProgressCallback progressCallback) {
        this.file = file;
        this.timeout = timeout;
        this.callback = callback;
        this.progressCallback = progressCallback;
        // Registration happens here rather than in process(), so the file carries its task id
        // before any work is queued.
        this.taskId = MLFileManager.addTask(this);
        this.file.setUploadTaskId(taskId);
    }

    @Override
    public void process() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                MLException e = upload();
                // Once cancelled, the callback is never invoked, even if the upload finished or
                // failed.
                if (isCancelled()) {
                    return;
                }
                postResult(callback, null, e);
            }
        });
    }

    @Override
    void cancel() {
        cancelled = true;
    }

    private boolean isCancelled() {
        return cancelled;
    }

    private InputStream openStream() throws FileNotFoundException {
        // In-memory bytes take precedence, and the local file is opened only when the file holds
        // no byte array.
        byte[] data = file.getDataBytes();
        if (data != null) {
            return new ByteArrayInputStream(data);
        }
        return new FileInputStream(file.getLocalFile());
    }

    private MLException upload() {
        if (isCancelled()) {
            MLFileManager.removeTask(taskId);
            return null;
        }

        MLException e = null;
        try {
            String ct = file.getContentType();
            // A timeout of 0 or below falls back to 15000 ms, which is applied to both connect and
            // read.
            int timeout = this.timeout > 0 ? this.timeout
                    : 15000;
            byte[] response = Source
                    .fromURL(task.getRequest().getUrl())
                    .method("PUT")
                    .headers(task.getRequest().getHeaders())
                    .contentType(ct)
                    .connectTimeout(timeout)
                    .readTimeout(timeout)
                    .upload(openStream(),
                            new SourceHandle.ProgressCallback() {
                                @Override
                                public boolean onProgress(final int progress) {
                                    // Runs on the upload thread, so a cancel() from another thread
                                    // is seen here through the volatile flag.
                                    if (isCancelled()) {
                                        MLFileManager.removeTask(taskId);
                                        // Returning false reports cancellation back to the
                                        // uploader, while true lets the transfer go on.
                                        return false;
                                    }
                                    if (progressCallback != null) {
                                        // Progress is posted rather than called directly, so the
                                        // callback runs on the UI thread and may arrive after
                                        // later ticks have been produced.
                                        DalvoMex.uiThreadRunner.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressCallback.internalDone(
                                                        progress, null);
                                            }
                                        });
                                    }
                                    return true;
                                }
                            });

            // A missing body is reported as a server error instead of being handed to the JSON
            // parser.
            if (response == null) {
                throw new MLServerException("The response is empty.");
            }

            JSONObject resultObject = new JSONObject(new String(response));
            task.validateResponse(resultObject);
            file.handleUploadResponse(resultObject);

            // Null signals success to process(); the finally block below still runs before this
            // returns.
            return null;
        } catch (JSONException exception) {
            e = new MLServerException(exception);
        } catch (SocketTimeoutException exception) {
            e = MLExceptionHandler.timeoutError();
        } catch (IOException exception) {
            e = new MLServerException(exception);
        } catch (MLException exception) {
            e = exception;
        } finally {
            // Runs on success and on every caught failure, so the manager never keeps a finished
            // task.
            MLFileManager.removeTask(taskId);
        }
        return e;
    }
}
