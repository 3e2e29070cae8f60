/*
 * Downloads a private file's remote content to a local file on a pool shared by all instances, and
 * reports the file's absolute path. The constructor registers the handler with
 * MLPrivateFileManager and stores the key on the file; download drops that registration on every
 * exit. cancel can be called from another thread: it sets a volatile flag that download polls
 * between reads and disconnects the connection, and run then posts neither success nor failure.
 * After each buffer is read, progress goes to the UI thread when there is a progress callback and
 * a positive Content-Length.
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class DownloadHandler extends RestTask {

  /**
   * Three threads, so at most three downloads run at once and the rest wait in the queue.
   */
  private final static ExecutorService executor = Executors.newFixedThreadPool(3);

  private MLPrivateFile file;

  private String directory;

  /**
   * When set, it is used as the output file as is, with no resolving and no creation of parent
   * directories.
   */
  private String targetPath;

  private MLCallback<String> callback;

  private ProgressCallback progressCallback;

  private HttpURLConnection connection;

  /**
   * Set by cancel on any thread and read by the download thread.
   */
  private volatile boolean cancelled;

  private String tempKey;

  DownloadHandler(MLPrivateFile file, String directory, String targetPath,
      MLCallback<String> callback, ProgressCallback progressCallback) {
    this.file = file;
    this.directory = directory;
    this.callback = callback;
    this.progressCallback = progressCallback;
    this.tempKey = MLPrivateFileManager.registerTask(this);
    this.file.setTaskKey(this.tempKey);
    this.targetPath = targetPath;
  }

  @Override
  public void process() {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          String absPath = download();
          // A cancelled download returns null, so nothing is recorded on the file.
          if(isCancelled()) {
            return;
          }
          file.setLocalPath(absPath);
          postSuccess(callback, absPath);
        } catch (MLException e) {
          // Once cancelled, failures are dropped as well.
          if(!isCancelled()) {
            postFailure(callback, e);
          }
        }
      }
    });
  }

  @Override
  void cancel() {
    cancelled = true;
    if(connection != null) {
      connection.disconnect();
      connection = null;
    }
  }

  private boolean isCancelled() {
    return cancelled;
  }

  private String download() throws MLException {
    if(isCancelled()) {
      // Even a cancel that comes before the request starts drops the registration.
      MLPrivateFileManager.removeTask(tempKey);
      return null;
    }
    OutputStream os = null;
    try {
      URL url = new URL(task.getRequest().getUrl());
      // A local, since cancel() may null the field from another thread.
      HttpURLConnection connection = this.connection = (HttpURLConnection) url.openConnection();
      // Both timeouts are in milliseconds; a SocketTimeoutException is mapped to timeoutError
      // below.
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      for(Map.Entry<String, String> header : task.getRequest().getHeaders().entrySet()) {
        connection.setRequestProperty(header.getKey(), header.getValue());
      }

      InputStream is;
      // A non-null error stream means the server answered with an error status. Its body is read
      // as an API error, and the HTTP status is attached before it is thrown. The status is read
      // first, since that connects: before it the error stream is always null.
      connection.getResponseCode();
      InputStream errorStream = connection.getErrorStream();
      if(errorStream != null) {
        int bytesRead;
        byte[] buffer = new byte[1024];
        StringBuilder responseBuilder = new StringBuilder();
        while ((bytesRead = errorStream.read(buffer)) > 0) {
          if(isCancelled()) {
            MLPrivateFileManager.removeTask(tempKey);
            return null;
          }
          responseBuilder.append(new String(buffer, 0, bytesRead));
        }
        if(isCancelled()) {
          MLPrivateFileManager.removeTask(tempKey);
          return null;
        }
        MLServerException ex = MLExceptionHandler.apiError(responseBuilder.toString());
        ex.setHttpStatusCode(connection.getResponseCode());
        throw ex;
      } else {
        is = connection.getInputStream();
      }

      File targetFile;
      if(targetPath != null) {
        targetFile = new File(targetPath);
      } else {
        if(directory == null) { // default files target
          File filesDir = MLPrivateFile.getDefaultDir().getFile();
          // resolveInside throws IOException for a remote path that escapes the base, and the
          // catch below turns it into MLServerException.
          targetFile = resolveInside(filesDir, file.getRemotePath());
        } else {
          // specific target directory and do not need to put file into dir 'files'.
          targetFile = resolveInside(new File(directory), file.getRemotePath());
        }
        File parent = targetFile.getParentFile();
        if(!parent.exists()) {
          parent.mkdirs();
        }
      }
      // Defaults to 0 when the header is absent, which turns progress reporting off.
      int fileSize = connection.getHeaderFieldInt("Content-Length", 0);
      os = new FileOutputStream(targetFile);

      byte[] buffer = new byte[1024 * 4 + 2];
      int bytesRead;
      long totalBytes = 0;

      while ((bytesRead = is.read(buffer)) > 0) {
        if(isCancelled()) {
          is.close();
          return null;
        }
        totalBytes += bytesRead;
        if(fileSize > 0 && progressCallback != null) {
          // Example: 2048 of 8192 bytes gives (int)(2048 * 100.0f / 8192) = 25; the value is
          // captured per chunk for the posted Runnable.
          final int percent = (int) (totalBytes * 100.0f / fileSize);
          DalvoMex.uiThreadRunner.post(new Runnable() {
            @Override
            public void run() {
              progressCallback.internalDone(percent, null);
            }
          });
        }
        os.write(buffer, 0, bytesRead);
      }

      String type = connection.getHeaderField("Content-Type");
      if(!TextUtils.isEmpty(type)) {
        file.setContentType(type);
      }
      return targetFile.getAbsolutePath();
    } catch (SocketTimeoutException e) {
      throw MLExceptionHandler.timeoutError();
    } catch (IOException e) {
      throw new MLServerException(e);
    } finally {
      if(os != null) { try { os.close(); } catch (IOException ignored) {} }
      // Reads the field again; it is null if cancel has already disconnected the connection.
      HttpURLConnection conn = connection;
      if(conn != null) {
        conn.disconnect();
      }
      MLPrivateFileManager.removeTask(tempKey);
    }
  }

  /**
   * Returns base/child unless its canonical path lies outside the canonical path of base. Example:
   * base /data/files with child ../x resolves to /data/x, which neither equals /data/files nor
   * starts with /data/files/, so IOException is thrown; the added separator keeps /data/files2
   * from counting as inside.
   */
  private static File resolveInside(File base, String child) throws IOException {
    File target = new File(base, child);
    String basePath = new File(base, "").getCanonicalPath();
    String canonicalTarget = target.getCanonicalPath();
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    if (!canonicalTarget.equals(basePath) && !canonicalTarget.startsWith(prefix)) {
      throw new IOException("Remote path resolves outside the target directory: " + child);
    }
    return target;
  }

}
