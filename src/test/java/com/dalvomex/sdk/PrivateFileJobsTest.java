/*
 * Exercises private-file jobs against FilesApi.privateFiles, which setUp clears so each test
 * starts from an empty remote tree. The tests cover uploads with and without overwrite and the
 * usage count, downloads to the default folder, a given folder or a given path with a path that
 * leaves the folder refused, a download cancelled mid-read, folder creation, metadata and paged
 * folder listing, and single and batch copy, move and delete. The static helpers wrap the common
 * calls: local writes a temp file and pairs it with a remote path, upload returns only the error,
 * remote and paths read backend state, and download returns the error if there is one, else the
 * value.
 */
package com.dalvomex.sdk;

import static com.dalvomex.sdk.Sdk.call;
import static com.dalvomex.sdk.Sdk.deleted;
import static com.dalvomex.sdk.Sdk.saved;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.Pair;

import backend.FilesApi;
import com.dalvomex.BatchCopyFileCallback;
import com.dalvomex.BatchMoveFileCallback;
import com.dalvomex.DalvoMex;
import com.dalvomex.DownloadCallback;
import com.dalvomex.GetMetaDataCallback;
import com.dalvomex.GetUsageCallback;
import com.dalvomex.MLPrivateFile;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLServerException;
import com.dalvomex.utils.Md5;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivateFileJobsTest {

    @Before
    public void setUp() throws Exception {
        Sdk.start();
        FilesApi.privateFiles.clear();
    }

    private static MLPrivateFile local(String text, String remotePath) throws Exception {
        File file = File.createTempFile("local", ".txt");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return new MLPrivateFile(file.getPath(), remotePath);
    }

    private static MLException upload(MLPrivateFile file, boolean overwrite) throws Exception {
        return call(r -> PrivateFileRequests.uploadFile(file, 0, overwrite, saved(r), null)).error;
    }

    private static String remote(String path) {
        return new String(FilesApi.privateFiles.get(path).data, StandardCharsets.UTF_8);
    }

    private static String paths() {
        return FilesApi.privateFiles.keySet().toString();
    }

    private static Object download(MLPrivateFile file, String directory, String path) throws Exception {
        Sdk.Result result = call(r -> PrivateFileRequests.downloadFile(file, directory, path,
                new DownloadCallback() { public void done(String value, MLException e) { r.set(value, e); } }, null));
        // The error is preferred over the value so callers can tell a failure apart with
        // instanceof MLException.
        return result.error != null ? result.error : result.value;
    }

    /**
     * list asks for a folder's contents as well, and limit and skip page through them.
     */
    private static MLPrivateFile metaData(MLPrivateFile file, boolean list, int limit, int skip) throws Exception {
        return (MLPrivateFile) call(r -> PrivateFileRequests.getMetaData(file, list, limit, skip,
                new GetMetaDataCallback() { public void done(MLPrivateFile value, MLException e) { r.set(value, e); } })).value;
    }

    @Test
    public void uploadsWithAndWithoutOverwriteOnceAndCountsUsage() throws Exception {
        MLPrivateFile file = local("one", "docs/a.txt");
        assertNull(upload(file, false));
        // Unchanged: not sent again.
        assertNull(upload(file, false));
        // Different content at an existing path without overwrite fails with code 137 and leaves
        // the stored "one" in place.
        assertEquals(137, upload(local("two", "docs/a.txt"), false).getCode());
        assertEquals("one", remote("docs/a.txt"));
        assertNull(upload(local("three", "docs/a.txt"), true));
        assertEquals("three", remote("docs/a.txt"));

        Object usage = call(r -> PrivateFileRequests.getUsage(
                new GetUsageCallback() { public void done(Pair<Integer, Long> value, MLException e) { r.set(value, e); } })).value;
        // Usage is (file count, total bytes): one file holding "three" gives (1, 5), so the
        // overwritten content replaced the old size rather than adding to it.
        assertEquals(Pair.create(1, 5L), usage);
    }

    @Test
    public void downloadsToDefaultFolderGivenFolderAndPathButNotOutOfTheFolder() throws Exception {
        upload(local("top", "top.txt"), false);
        upload(local("deep", "docs/b.txt"), false);
        // Stored remotely so the download check below has a path that climbs out of its target
        // folder.
        upload(local("evil", "../evil.txt"), false);
        // With no folder and no path given, the file lands under the app's files directory at its
        // remote path.
        assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), "top.txt").getAbsolutePath(),
                download(new MLPrivateFile("top.txt"), null, null));
        upload(local("nested", "docs/sub/a.txt"), false);
        assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), "docs/sub/a.txt").getAbsolutePath(),
                download(new MLPrivateFile("docs/sub/a.txt"), null, null));

        File dir = Files.createTempDirectory("downloads").toFile();
        // A given folder is joined with the remote path, keeping its docs subfolder.
        assertEquals(new File(dir, "docs/b.txt").getAbsolutePath(), download(new MLPrivateFile("docs/b.txt"), dir.getPath(), null));
        File given = new File(dir, "given.txt");
        // A given path is used as is, so the remote file name plays no part.
        assertEquals(given.getAbsolutePath(), download(new MLPrivateFile("docs/b.txt"), null, given.getPath()));
        assertEquals("deep", new String(Files.readAllBytes(given.toPath())));

        // dir/docs joined with ../evil.txt would resolve to dir/evil.txt, outside the given
        // folder, so the download must fail and leave no file there.
        assertTrue(download(new MLPrivateFile("../evil.txt"), dir + "/docs", null) instanceof MLException);
        assertFalse(new File(dir, "evil.txt").exists());
        // A remote path that does not exist comes back as a server exception carrying both the SDK
        // code 101 and HTTP status 404.
        MLServerException missing = (MLServerException) download(new MLPrivateFile("missing.txt"), null, null);
        assertEquals(101, missing.getCode());
        assertEquals(404, missing.getHttpStatusCode());
    }

    @Test
    public void downloadCancelledWhileReadingReportsNothing() throws Exception {
        // 100000 bytes keep the read loop going past its first progress report, so the cancel
        // lands while reads remain.
        upload(local(String.join("", Collections.nCopies(100000, "x")), "big.txt"), false);
        Sdk.Result result = new Sdk.Result();
        FileOperation operation = PrivateFileRequests.downloadFile(new MLPrivateFile("big.txt"), null, null,
                new DownloadCallback() { public void done(String value, MLException e) { result.set(value, e); } },
                Sdk.progress(new ArrayList<>()));
        // Cancelled at its first progress report, between two reads.
        DalvoMex.uiThreadRunner = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                // Progress reports reach the main thread through uiThreadRunner, so cancelling
                // inside sendMessageAtTime happens on the posting thread as the first report is
                // queued.
                OperationWorker.cancel(operation.responseHandler);
                return super.sendMessageAtTime(msg, uptimeMillis);
            }
        };
        OperationWorker.run(operation);
        // The sleep lets the worker finish, and idling the main looper runs every queued message,
        // so any callback would have counted before the check.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Puts the default runner back so later tests' progress reports are not cancelled.
        DalvoMex.uiThreadRunner = DalvoMex.callbackThread.getMainHandler();
        assertEquals(0, result.calls);
    }

    @Test
    public void createsFoldersNotFromPlainFilesAndReadsMetaDataOfFilesAndListedFolders() throws Exception {
        // The trailing slash marks a folder; the backend records it under "box" with null data.
        MLPrivateFile folder = new MLPrivateFile("box/");
        assertNull(call(r -> PrivateFileRequests.createFolder(folder, saved(r))).error);
        assertNull(FilesApi.privateFiles.get("box").data);
        // A path without the trailing slash is refused with an IllegalArgumentException before any
        // request.
        assertThrows(IllegalArgumentException.class, () -> PrivateFileRequests.createFolder(new MLPrivateFile("plain.txt"), null));

        upload(local("a", "box/a.txt"), false);
        upload(local("bb", "box/b.txt"), false);
        upload(local("c", "box/sub/c.txt"), false);
        // The hash is the MD5 of the stored text "bb", and the content type follows from the .txt
        // name.
        MLPrivateFile file = metaData(new MLPrivateFile("box/b.txt"), false, 10, 0);
        assertEquals(Md5.encode("bb"), file.getHash());
        assertEquals("text/plain", file.getContentType());

        // Listing box with limit 2 and skip 1 passes over box/a.txt and returns box/b.txt and
        // box/sub, the latter reported with file type 2 as a folder.
        List<MLPrivateFile> contents = metaData(folder, true, 2, 1).getContents();
        assertEquals(2, contents.size());
        assertEquals("box/b.txt", contents.get(0).getRemotePath());
        assertEquals("box/sub", contents.get(1).getRemotePath());
        assertEquals(2, contents.get(1).getFileType());
        // A limit of 2001 is out of range and is rejected before any request.
        assertThrows(IllegalArgumentException.class, () -> PrivateFileRequests.getMetaData(folder, true, 2001, 0, null));
    }

    @Test
    public void deletesMovesAndCopiesWithAndWithoutOverwrite() throws Exception {
        upload(local("a", "a.txt"), false);
        upload(local("b", "b.txt"), false);
        MLPrivateFile a = new MLPrivateFile("a.txt");
        MLPrivateFile b = new MLPrivateFile("b.txt");
        MLPrivateFile c = new MLPrivateFile("dir/c.txt");
        // Copying onto the existing b.txt without overwrite fails with 137; with overwrite, b.txt
        // then holds a's text.
        assertEquals(137, call(r -> PrivateFileRequests.copyFile(a, b, false, saved(r))).error.getCode());
        assertNull(call(r -> PrivateFileRequests.copyFile(a, b, true, saved(r))).error);
        assertEquals("a", remote("b.txt"));
        // Moving to dir/c.txt also creates the folder entry dir and marks the source MLPrivateFile
        // deleted.
        assertNull(call(r -> PrivateFileRequests.moveFile(a, c, false, saved(r))).error);
        assertTrue(a.isDeleted());
        assertEquals("[b.txt, dir, dir/c.txt]", paths());
        // c.txt now exists, so moving b onto it needs overwrite, just as copying did.
        assertEquals(137, call(r -> PrivateFileRequests.moveFile(b, c, false, saved(r))).error.getCode());
        assertNull(call(r -> PrivateFileRequests.moveFile(b, c, true, saved(r))).error);
        assertNull(call(r -> PrivateFileRequests.deleteFile(c, deleted(r))).error);
        assertTrue(c.isDeleted());
        // Deleting c.txt leaves its parent folder dir in place, and b.txt is already gone after
        // the move.
        assertEquals("[dir]", paths());
    }

    @Test
    public void batchMovesCopiesAndDeletesLeavingOutDeletedFiles() throws Exception {
        upload(local("1", "x1"), false);
        upload(local("2", "x2"), false);
        List<MLPrivateFile> sources = asList(new MLPrivateFile("x1"), new MLPrivateFile("x2"));
        List<MLPrivateFile> copies = asList(new MLPrivateFile("y1"), new MLPrivateFile("y2"));
        // Sources and targets are paired by index, so x1 goes to y1 and x2 to y2.
        assertNull(call(r -> PrivateFileRequests.batchCopyFiles(sources, copies,
                new BatchCopyFileCallback() { public void done(MLException e) { r.set(null, e); } })).error);
        assertNull(call(r -> PrivateFileRequests.batchMoveFiles(sources, asList(new MLPrivateFile("z/1"), new MLPrivateFile("z/2")),
                new BatchMoveFileCallback() { public void done(MLException e) { r.set(null, e); } })).error);
        // The move removed x1 and x2 and created the parent folder z for its targets.
        assertEquals("[y1, y2, z, z/1, z/2]", paths());
        // Lists of different lengths cannot be paired and are refused before any request.
        assertThrows(IllegalArgumentException.class, () -> PrivateFileRequests.batchMoveFiles(sources, copies.subList(0, 1), null));

        MLPrivateFile gone = new MLPrivateFile("gone");
        gone.setDeleted(true);
        // The file already marked deleted is left out of the request, so the batch succeeds
        // although no remote gone exists.
        assertNull(call(r -> PrivateFileRequests.batchDeleteFiles(asList(copies.get(0), gone, copies.get(1)), deleted(r))).error);
        assertTrue(copies.get(0).isDeleted() && copies.get(1).isDeleted());
        assertEquals("[z, z/1, z/2]", paths());
        // 51 entries exceed the batch size of 50, so the call throws BATCH_OVERFLOW instead of
        // sending anything.
        assertEquals(MLException.BATCH_OVERFLOW, assertThrows(MLException.class,
                () -> PrivateFileRequests.batchDeleteFiles(Collections.nCopies(51, new MLPrivateFile("z/1")), null)).getCode());
    }
}
