/*
 * Builds FileOperations for uploading and downloading an MLFile. The upload targets filesUrl with
 * the URL-encoded file name, sets a Content-Type derived from the file and skips its task when the
 * file has no changes. The download request carries only the method, and FileDownloadTask receives
 * the file. Both operations post their callbacks through the main handler.
 */
package com.dalvomex.sdk;

import android.net.Uri;

import com.dalvomex.GetDataCallback;
import com.dalvomex.MLFile;
import com.dalvomex.MLHeaders;
import com.dalvomex.MLRequest;
import com.dalvomex.DalvoMex;
import com.dalvomex.ProgressCallback;
import com.dalvomex.SaveCallback;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.Validator;

import java.util.Map;

public class FileRequests {

    public static FileOperation uploadFile(final MLFile file, int timeout, final SaveCallback callback, ProgressCallback progressCallback) {
        Validator.assertNotNull(file, "File");

        // A file without a name is uploaded under the current time in milliseconds as a decimal
        // string, giving a URL of the form files/<millis>.
        final String name = file.getName() == null ? "" + System.currentTimeMillis() : file.getName();
        // Create the request
        String url = String.format("%s/files/%s", DalvoMex.filesUrl, Uri.encode(name));

        Map<String, String> headers = MLHeaders.defaultHeaders();
        // The MIME type comes from the file's own name and local path, not from the fallback name
        // above.
        headers.put("Content-Type", MLUtils.getMimeType(file.getName(), file.getLocalPath()));
        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(2)
                .headers(headers)
                .build();

        FileOperation operation = new FileOperation(request, new FileUploadTask(file, timeout, callback, progressCallback)) {

            @Override
            protected boolean shouldDispatch() {
                if (!file.isDirty()) {
                    if (null != callback) {
                        callback.internalDone(null, null);
                    }
                    return false;
                }
                return true;
            }
        };
        operation.useMainHandler();
        return operation;
    }

    public static FileOperation downloadFile(final MLFile file, GetDataCallback callback, ProgressCallback progressCallback) {
        Validator.assertNotNull(file, "File");
        MLRequest request = new MLRequest.Builder()
                .method(0)
                .build();
        FileOperation operation = new FileOperation(request, new FileDownloadTask(file, callback, progressCallback));
        operation.useMainHandler();
        return operation;
    }

}
