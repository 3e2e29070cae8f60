/*
 * Exercises public-file jobs against the in-process FilesApi backend, after Sdk.start resets the
 * SDK before each test. One test uploads from a byte array and from a temporary file, checks that
 * an unchanged file is not sent a second time, then downloads by URL into memory and into a local
 * file. The other builds an upload, cancels it by its task id before the worker runs it, and
 * checks that nothing reaches the backend or the callback. Each call(...) hands a Result to one
 * request and the test reads its error or value afterwards.
 */
package com.dalvomex.sdk;

import static com.dalvomex.sdk.Sdk.call;
import static com.dalvomex.sdk.Sdk.progress;
import static com.dalvomex.sdk.Sdk.saved;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import backend.FilesApi;
import com.dalvomex.GetDataCallback;
import com.dalvomex.MLFile;
import com.dalvomex.MLFileManager;
import com.dalvomex.exception.MLException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {

    @Before
    public void setUp() throws Exception {
        Sdk.start();
    }

    @Test
    public void uploadsFromBytesAndFileOnceAndDownloadsBackWithProgress() throws Exception {
        MLFile fromBytes = new MLFile("hello.txt", "hello".getBytes());
        assertNull(call(r -> FileRequests.uploadFile(fromBytes, 0, saved(r), null)).error);
        File local = File.createTempFile("photo", ".png");
        Files.write(local.toPath(), new byte[20000]);
        MLFile fromFile = new MLFile("photo.png", local);
        List<Integer> percents = new ArrayList<>();
        // progress(percents) appends each reported percentage to the list, so its last entry must
        // be 100 once the 20000 bytes are sent.
        assertNull(call(r -> FileRequests.uploadFile(fromFile, 0, saved(r), progress(percents))).error);
        assertArrayEquals(new byte[20000], FilesApi.files.get("photo.png").data);
        assertEquals(100, (int) percents.get(percents.size() - 1));

        // Unchanged: not sent again.
        FilesApi.files.remove("hello.txt");
        // hello.txt was just removed from the backend, so had the SDK sent it again the key would
        // be back; its absence shows the unchanged MLFile was skipped while still reporting
        // success.
        assertNull(call(r -> FileRequests.uploadFile(fromBytes, 0, saved(r), null)).error);
        assertFalse(FilesApi.files.containsKey("hello.txt"));

        percents.clear();
        // A new MLFile built from the uploaded file's URL holds no data, so the bytes checked
        // below can only come from the download.
        MLFile fetched = new MLFile("photo.png", fromFile.getUrl());
        Object data = call(r -> FileRequests.downloadFile(fetched,
                new GetDataCallback() { public void done(byte[] value, MLException e) { r.set(value, e); } }, progress(percents))).value;
        assertArrayEquals(new byte[20000], (byte[]) data);
        assertArrayEquals(new byte[20000], Files.readAllBytes(fetched.getLocalFile().toPath()));
        assertEquals(100, (int) percents.get(percents.size() - 1));
    }

    @Test
    public void cancelledUploadSendsAndReportsNothing() throws Exception {
        MLFile file = new MLFile("cancelled.txt", "x".getBytes());
        Sdk.Result cancelled = new Sdk.Result();
        // The operation is only built here; cancelling its task id before OperationWorker.run
        // executes it is what this test checks.
        FileOperation operation = FileRequests.uploadFile(file, 0, saved(cancelled), null);
        MLFileManager.cancel(file.getUploadTaskId());
        OperationWorker.run(operation);
        // Another upload completing through the same worker gives the cancelled operation its turn
        // first, so the zero call count and missing backend entry that follow mean something.
        assertNull(call(r -> FileRequests.uploadFile(new MLFile("after.txt", "y".getBytes()), 0, saved(r), null)).error);
        assertEquals(0, cancelled.calls);
        assertFalse(FilesApi.files.containsKey("cancelled.txt"));
    }
}
