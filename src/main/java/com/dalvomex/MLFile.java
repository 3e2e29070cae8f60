package com.dalvomex;

import com.dalvomex.utils.MLUtils;

import java.io.File;

import org.json.JSONObject;

/**
 * A file kept by the server, known by its name and URL. One made from bytes or a local file is
 * dirty until it has been uploaded (FileRequests.uploadFile), which gives it its URL.
 */
public class MLFile {

    /**
     * Each constructor sets just one of url, data or localPath; the other two start null.
     */
    private String name;
    private String url;
    private String localPath;
    private byte[] data;
    private boolean dirty;
    private String uploadTaskId;

    public MLFile(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public MLFile(String name, byte[] data) {
        this.name = name;
        this.data = data;
        this.dirty = true;
    }

    public MLFile(String name, File file) {
        this.name = name;
        // Keeps only the path, not the file's content.
        this.localPath = file.getPath();
        this.dirty = true;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public File getLocalFile() {
        return localPath == null ? null : new File(localPath);
    }

    public byte[] getDataBytes() {
        return data;
    }

    public String getContentType() {
        // Worked out again from the name and local path on every call.
        return MLUtils.getMimeType(name, localPath);
    }

    public boolean isDirty() {
        return dirty;
    }

    /** The id under which MLFileManager can cancel this file's upload. */
    public String getUploadTaskId() {
        return uploadTaskId;
    }

    public void setUploadTaskId(String uploadTaskId) {
        this.uploadTaskId = uploadTaskId;
    }

    /** The server's answer to an upload: {"name": ..., "url": ...}. */
    public void handleUploadResponse(JSONObject response) {
        // Keeps the local name when the answer has none. A missing url becomes "".
        name = response.optString("name", name);
        url = response.optString("url");
        dirty = false;
    }
}
