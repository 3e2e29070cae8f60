/*
 * Builds one MLRequest per private-file operation against DalvoMex.baseUrl and returns it paired
 * with a matching result handler inside a FileOperation. Each factory first checks its arguments
 * with Validator, then builds the URL, attaches the default headers and chooses the handler.
 * Single-file calls carry the encoded remote path in the URL itself, with the locale taken from
 * the file's encoding. The batch calls send their paths in a JSON body under "paths". Validation
 * and JSON failures are thrown from the factory, before any FileOperation exists.
 */
package com.dalvomex.sdk;

import android.net.Uri;
import android.text.TextUtils;

import com.dalvomex.BatchCopyFileCallback;
import com.dalvomex.BatchMoveFileCallback;
import com.dalvomex.DeleteCallback;
import com.dalvomex.DownloadCallback;
import com.dalvomex.GetMetaDataCallback;
import com.dalvomex.GetUsageCallback;
import com.dalvomex.MLHeaders;
import com.dalvomex.MLPrivateFile;
import com.dalvomex.MLRequest;
import com.dalvomex.DalvoMex;
import com.dalvomex.ProgressCallback;
import com.dalvomex.SaveCallback;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.Validator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivateFileRequests {

    /**
     * Needs a local path to read from and a remote path to write to; a null for either throws
     * here. The returned operation overrides shouldDispatch so an unchanged file skips the
     * request.
     */
    public static FileOperation uploadFile(final MLPrivateFile file, int timeout, boolean overwrite,
                                           SaveCallback saveCallback, ProgressCallback progressCallback) {
        Validator.assertNotNull(file, "file");
        Validator.assertNotNull(file.getLocalPath(), "localPath");
        Validator.assertNotNull(file.getRemotePath(), "remotePath");

        // Uri.encode also escapes '/', so the whole remote path becomes one URL segment: "docs/a
        // b.txt" becomes "docs%2Fa%20b.txt".
        String path = Uri.encode(file.getRemoteFilePath());
        String locale = file.getEncoding();
        String ovw = overwrite ? "true" : "false";
        // Example: remote path "docs/a.txt", encoding "utf-8" and overwrite true give baseUrl +
        // "/privateFiles/fileop/docs%2Fa.txt?locale=utf-8&overwrite=true".
        String uploadUrl = String.format("%s/privateFiles/fileop/%s?locale=%s&overwrite=%s", DalvoMex.baseUrl, path, locale, ovw);
        MLRequest request = new MLRequest.Builder()
                .url(uploadUrl)
                .method(2)
                .headers(MLHeaders.defaultHeaders())
                .build();

        return new FileOperation(request, new UploadHandler(file, timeout, saveCallback, progressCallback)) {
            @Override
            protected boolean shouldDispatch() {
                // A file that is not dirty has nothing new to upload, so the caller is told it
                // succeeded and no request goes out.
                if (!file.isDirty()) {
                    if (null != saveCallback) {
                        // A null exception in internalDone means success; the null callback case
                        // simply skips the notice.
                        saveCallback.internalDone(null, null);
                    }
                    return false;
                }
                return true;
            }
        };
    }

    /**
     * Only the file itself is checked, not its remote path. expectedPath and filename are not part
     * of the URL; they only reach DownloadHandler.
     */
    public static FileOperation downloadFile(final MLPrivateFile file, String expectedPath, String filename,
                                             DownloadCallback downloadCallback, ProgressCallback progressCallback) {
        Validator.assertNotNull(file, "file");
        String path = Uri.encode(file.getRemoteFilePath());
        String downloadUrl = String.format("%s/privateFiles/fileop/%s", DalvoMex.baseUrl, path);
        MLRequest request = new MLRequest.Builder()
                .url(downloadUrl)
                .method(0)
                .headers(MLHeaders.defaultHeaders())
                .build();

        DownloadHandler downloadHandler = new DownloadHandler(file, expectedPath, filename, downloadCallback, progressCallback);
        return new FileOperation(request, downloadHandler);
    }

    /**
     * The file type check runs before any URL is built, so a plain file never reaches the
     * createFolder endpoint.
     */
    public static FileOperation createFolder(MLPrivateFile file, SaveCallback callback) {
        Validator.assertNotNull(file, "file");
        Validator.assertNotNull(file.getRemotePath(), "remotePath");
        // File type 1, a plain file, is rejected here.
        Validator.assertFalse(file.getFileType() == 1, "Argument is not a directory.");

        String path = Uri.encode(file.getRemoteFilePath());
        String locale = file.getEncoding();
        String url = String.format("%s/privateFiles/createFolder/%s?locale=%s", DalvoMex.baseUrl, path, locale);
        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(1)
                .headers(MLHeaders.defaultHeaders())
                .build();

        return new FileOperation(request, new CreateFolderHandler(file, callback));
    }

    /**
     * The limit is capped at 2000 and skip is not checked. The list flag, limit and skip always go
     * into the query string.
     */
    public static FileOperation getMetaData(MLPrivateFile file, boolean list, int limit, int skip,
                                            GetMetaDataCallback callback) {
        Validator.assertNotNull(file, "file");
        Validator.assertNotLargerThan(limit, 2000, "limit");

        // Listing is forced off for a plain file (type 1), so list=true on one is silently ignored.
        if (file.getFileType() == 1) {
            list = false;
        }
        String path = DalvoMex.baseUrl + "/privateFiles/";
        String locale = file.getEncoding();
        // TextUtils.isEmpty is true for both null and "", so a file with no remote path queries
        // the root metaData endpoint without a path segment.
        if (TextUtils.isEmpty(file.getRemotePath())) {
            path += "metaData?locale=" + locale + "&list=" + list;
        } else {
            // Example: remote path "a/b", locale "utf-8" and list true give
            // ".../privateFiles/metaData/a%2Fb?locale=utf-8&list=true".
            path += "metaData" + '/' + Uri.encode(file.getRemoteFilePath()) + "?locale=" + locale + "&list=" + list;
        }

        // Appended last because both branches above already opened the query with "?locale=".
        // Example: limit 100 and skip 0 add "&limit=100&skip=0".
        path += "&limit=" + limit + "&skip=" + skip;

        MLRequest request = new MLRequest.Builder()
                .url(path)
                .method(0)
                .headers(MLHeaders.defaultHeaders())
                .build();

        return new FileOperation(request, new MetaDataHandler(file, callback));
    }

    /**
     * The URL is the same one uploadFile and downloadFile use, without query parameters. Only the
     * request's method value differs.
     */
    public static FileOperation deleteFile(MLPrivateFile file, DeleteCallback callback) {
        Validator.assertNotNull(file, "file");
        Validator.assertNotNull(file.getRemotePath(), "remotePath");
        String path = Uri.encode(file.getRemoteFilePath());
        String deleteUrl = String.format("%s/privateFiles/fileop/%s", DalvoMex.baseUrl, path);
        MLRequest request = new MLRequest.Builder()
                .url(deleteUrl)
                .method(3)
                .headers(MLHeaders.defaultHeaders())
                .build();
        return new FileOperation(request, new DeleteHandler(file, callback));
    }

    /**
     * Unlike the single-path calls, this uses getFullRemotePath for both files. Both paths go in
     * the query as from_path and to_path. Locale comes from the source file only. Both remote-path
     * checks report the name "remotePath", so the message does not say which file failed.
     */
    public static FileOperation moveFile(MLPrivateFile file, MLPrivateFile target, boolean overwrite,
                                         SaveCallback callback) {
        Validator.assertNotNull(file, "src");
        Validator.assertNotNull(file.getRemotePath(), "remotePath");
        Validator.assertNotNull(target, "target");
        Validator.assertNotNull(target.getRemotePath(), "remotePath");

        String srcPath = Uri.encode(file.getFullRemotePath());
        String dstPath = Uri.encode(target.getFullRemotePath());
        String url = String.format("%s/privateFiles/move?locale=%s&overwrite=%s&from_path=%s&to_path=%s",
                DalvoMex.baseUrl, file.getEncoding(), overwrite ? "true" : "false", srcPath, dstPath);

        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(1)
                .headers(MLHeaders.defaultHeaders())
                .build();

        // The handler receives both the source and the target so it can act on them once the reply
        // arrives.
        return new FileOperation(request, new MoveHandler(file, target, callback));
    }

    /**
     * Same URL shape and checks as moveFile; only the endpoint and the handler differ.
     */
    public static FileOperation copyFile(MLPrivateFile file, MLPrivateFile target, boolean overwrite,
                                         SaveCallback callback) {
        Validator.assertNotNull(file, "src");
        Validator.assertNotNull(file.getRemotePath(), "remotePath");
        Validator.assertNotNull(target, "target");
        Validator.assertNotNull(target.getRemotePath(), "remotePath");

        String srcPath = Uri.encode(file.getFullRemotePath());
        String dstPath = Uri.encode(target.getFullRemotePath());
        String url = String.format("%s/privateFiles/copy?locale=%s&overwrite=%s&from_path=%s&to_path=%s",
                DalvoMex.baseUrl, file.getEncoding(), overwrite ? "true" : "false", srcPath, dstPath);

        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(1)
                .headers(MLHeaders.defaultHeaders())
                .build();

        return new FileOperation(request, new CopyHandler(file, target, callback));
    }

    /**
     * Takes no file argument; the request has only the default headers and no body.
     */
    public static FileOperation getUsage(GetUsageCallback callback) {
        String uri = String.format("%s/privateFiles/statistics", DalvoMex.baseUrl);
        MLRequest request = new MLRequest.Builder()
                .url(uri)
                .method(1)
                .headers(MLHeaders.defaultHeaders())
                .build();

        return new FileOperation(request, new UsageHandler(callback));
    }

    /**
     * Pairs are matched by index: srcFiles[i] moves to targetFiles[i]. The lists must have equal
     * sizes, and no upper limit is applied, unlike batchDeleteFiles.
     */
    public static FileOperation batchMoveFiles(List<MLPrivateFile> srcFiles,
                                               List<MLPrivateFile> targetFiles, BatchMoveFileCallback callback) {
        Validator.assertNotNull(srcFiles, "srcs");
        Validator.assertNotNull(targetFiles, "targets");
        if (srcFiles.size() != targetFiles.size()) {
            throw new IllegalArgumentException("size of srcs must be equal to size of targets");
        }

        String url = String.format("%s/privateFiles/batchMove", DalvoMex.baseUrl);
        JSONObject jsonObj = new JSONObject();
        JSONArray paths = new JSONArray();
        // Each pair becomes an object, e.g. {"paths":[{"from":"a/x.txt","to":"b/x.txt"}]}. These
        // paths sit in the JSON body, so they are not URL-encoded.
        for (int i = 0, size = srcFiles.size(); i < size; i++) {
            JSONObject path = new JSONObject();
            try {
                path.put("from", srcFiles.get(i).getFullRemotePath());
            } catch (JSONException e) {
                // The JSON error is tagged with the list it came from, "srcs" or "targets".
                throw MLExceptionHandler.encodeJsonError("srcs", e);
            }
            try {
                path.put("to", targetFiles.get(i).getFullRemotePath());
            } catch (JSONException e) {
                throw MLExceptionHandler.encodeJsonError("targets", e);
            }

            paths.put(path);
        }

        try {
            jsonObj.put("paths", paths);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("paths", e);
        }

        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(1)
                .body(MLRequest.Body.from(jsonObj))
                .headers(MLHeaders.defaultHeaders())
                .build();

        // Batch move and batch copy share BatchTransferHandler; only the endpoint and the callback
        // type tell them apart.
        return new FileOperation(request, new BatchTransferHandler(callback));
    }

    /**
     * Mirrors batchMoveFiles: equal-size lists, index pairing and the same body layout, posted to
     * batchCopy instead.
     */
    public static FileOperation batchCopyFiles(List<MLPrivateFile> srcFiles,
                                               List<MLPrivateFile> targetFiles, BatchCopyFileCallback callback) {
        Validator.assertNotNull(srcFiles, "srcs");
        Validator.assertNotNull(targetFiles, "targets");
        if (srcFiles.size() != targetFiles.size()) {
            throw new IllegalArgumentException("size of srcs must be equal to size of targets");
        }

        String url = String.format("%s/privateFiles/batchCopy", DalvoMex.baseUrl);
        JSONObject jsonObj = new JSONObject();
        JSONArray paths = new JSONArray();
        for (int i = 0, size = srcFiles.size(); i < size; i++) {
            JSONObject path = new JSONObject();
            try {
                path.put("from", srcFiles.get(i).getFullRemotePath());
            } catch (JSONException e) {
                throw MLExceptionHandler.encodeJsonError("srcs", e);
            }
            try {
                path.put("to", targetFiles.get(i).getFullRemotePath());
            } catch (JSONException e) {
                throw MLExceptionHandler.encodeJsonError("targets", e);
            }

            paths.put(path);
        }

        try {
            jsonObj.put("paths", paths);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("paths", e);
        }

        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(1)
                .body(MLRequest.Body.from(jsonObj))
                .headers(MLHeaders.defaultHeaders())
                .build();

        return new FileOperation(request, new BatchTransferHandler(callback));
    }

    /**
     * Files already marked deleted are dropped before counting, so the cap of 50 applies to the
     * live files. For example, 60 files with 15 already deleted leaves 45, which passes.
     */
    public static FileOperation batchDeleteFiles(List<MLPrivateFile> files, DeleteCallback callback) {
        Validator.assertNotNull(files, "Files");
        List<MLPrivateFile> liveFiles = new ArrayList<>();
        for (MLPrivateFile f : files) {
            if (!f.isDeleted()) {
                liveFiles.add(f);
            }
        }
        // liveFiles is never null at this point, so this check cannot fail; an empty list still sends
        // a request with an empty paths array.
        Validator.assertNotNull(liveFiles, "Files");
        if (liveFiles.size() > 50) {
            throw MLExceptionHandler.batchOverflow();
        }
        // Batch delete sends a plain array of paths, unlike the from/to objects used by the copy calls.
        String uri = String.format("%s/privateFiles/batchDelete", DalvoMex.baseUrl);
        JSONObject json = new JSONObject();
        JSONArray paths = new JSONArray();
        try {
            for (MLPrivateFile f : liveFiles) {
                // Example body for two files: {"paths":["a/x.txt","b/y.txt"]}.
                paths.put(f.getFullRemotePath());
            }
            json.put("paths", paths);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("paths", e);
        }

        MLRequest request = new MLRequest.Builder()
                .url(uri)
                .method(1)
                .body(MLRequest.Body.from(json))
                .headers(MLHeaders.defaultHeaders())
                .build();
        // The handler gets the filtered list, so only files that were actually sent are matched
        // against the reply.
        return new FileOperation(request, new BatchDeleteHandler(liveFiles, callback));
    }
}
