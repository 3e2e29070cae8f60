package com.dalvomex;

import com.dalvomex.utils.MLUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A file or folder among the user's private files on the server, known by its remote path
 * ("docs/a.txt"; a folder's path may end with '/', and "" is the root). File type 1 is a plain
 * file, 2 a folder. One made with a local path is dirty until PrivateFileRequests.uploadFile has
 * sent it.
 */
public class MLPrivateFile {

    private final String remotePath;
    private String localPath;
    private int fileType;
    private String hash;
    private String contentType;
    private String encoding = "utf-8";
    private boolean dirty;
    private boolean deleted;
    private String uploadTaskId;
    private String taskKey;
    private final List<MLPrivateFile> contents = new ArrayList<>();

    public MLPrivateFile(String remotePath) {
        this.remotePath = remotePath;
        // Empty or ending in '/' means a folder (2): "" and "docs/" are folders, "docs/a.txt" is a
        // file (1). Metadata can later change this.
        this.fileType = remotePath.isEmpty() || remotePath.endsWith("/") ? 2 : 1;
    }

    public MLPrivateFile(String localPath, String remotePath) {
        this(remotePath);
        this.localPath = localPath;
        // Only handleUploadResponse clears this flag.
        this.dirty = true;
    }

    /** The app's files folder, where downloads go by default; getFile() is that folder. */
    public static MLPrivateFile getDefaultDir() {
        // Remote path "" is the root, so this is always a folder (type 2).
        return new MLPrivateFile(DalvoMex.getApplicationContext().getFilesDir().getPath(), "");
    }

    public String getRemotePath() {
        return remotePath;
    }

    /** The remote path without a folder's trailing '/'. */
    public String getRemoteFilePath() {
        // "docs/" gives "docs"; "docs/a.txt" and "" stay as they are.
        return remotePath.endsWith("/") ? remotePath.substring(0, remotePath.length() - 1) : remotePath;
    }

    /** The remote path from the root, beginning with '/'. */
    public String getFullRemotePath() {
        String path = getRemoteFilePath();
        // "docs/a.txt" gives "/docs/a.txt"; the root "" gives "/".
        return path.startsWith("/") ? path : "/" + path;
    }

    public int getFileType() {
        return fileType;
    }

    public String getEncoding() {
        return encoding;
    }

    public String getHash() {
        return hash;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public File getFile() {
        // Needs a local path: set one at construction or with setLocalPath first.
        return new File(localPath);
    }

    public String getContentType() {
        // A type that was set or came in metadata wins; otherwise it is guessed from the two
        // paths.
        return contentType != null ? contentType : MLUtils.getMimeType(remotePath, localPath);
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setUploadTaskId(String uploadTaskId) {
        this.uploadTaskId = uploadTaskId;
    }

    public void setTaskKey(String taskKey) {
        this.taskKey = taskKey;
    }

    /** A listed folder's files and folders, from its metadata. */
    public List<MLPrivateFile> getContents() {
        return contents;
    }

    /**
     * Takes the server's metadata: {"path", "fileType", "hash", "contentType", "contents": [...]}
     * (contents only where a folder was listed).
     */
    public void applyMetaData(JSONObject metaData) {
        // A key absent from the metadata keeps the current value.
        fileType = metaData.optInt("fileType", fileType);
        hash = metaData.optString("hash", hash);
        contentType = metaData.optString("contentType", contentType);
        JSONArray list = metaData.optJSONArray("contents");
        // Cleared first, so a new listing replaces the old one, and metadata without "contents"
        // leaves the list empty.
        contents.clear();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject child = list.optJSONObject(i);
            // Each child takes its type from its own path first, then from its own metadata,
            // recursively.
            MLPrivateFile file = new MLPrivateFile(child.optString("path"));
            file.applyMetaData(child);
            contents.add(file);
        }
    }

    /** This file is the target of a move: it takes the moved file's metadata, and the source is gone. */
    public void applyMove(MLPrivateFile source, JSONObject metaData) {
        applyMetaData(metaData);
        // Only the source's flag changes; its paths and fields stay as they were.
        source.deleted = true;
    }

    public void handleUploadResponse(JSONObject metaData) {
        applyMetaData(metaData);
        // Dirty is cleared only after the answer's metadata has been applied.
        dirty = false;
    }
}
