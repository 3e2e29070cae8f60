/*
 * Exercises object jobs end to end against the test backend. Saving a new object assigns an id and
 * a second save updates it, a lookup by class and id fetches the stored fields into the given
 * instance, and a second delete of the same id fails. Other tests run the README's save-then-query
 * example, batch save and delete with an oversized batch rejected before any request, and a query
 * under every cache policy, including a network failure that falls back to the cache.
 */
package com.dalvomex.sdk;

import static com.dalvomex.sdk.Sdk.call;
import static com.dalvomex.sdk.Sdk.deleted;
import static com.dalvomex.sdk.Sdk.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.dalvomex.DalvoMex;
import com.dalvomex.FindCallback;
import com.dalvomex.MLObject;
import com.dalvomex.MLQuery;
import com.dalvomex.MLQuery.CachePolicy;
import com.dalvomex.SaveCallback;
import com.dalvomex.exception.MLException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObjectJobsTest {

    @Before
    public void setUp() throws Exception {
        Sdk.start();
    }

    @Test
    public void savesUpdatesFetchesAndDeletes() throws Exception {
        MLObject note = new MLObject("Note");
        note.put("text", "first");
        assertNull(call(r -> ObjectRequests.save(note, saved(r))).error);
        String id = note.getObjectId();
        assertNotNull(id);
        note.put("text", "second");
        assertNull(call(r -> ObjectRequests.save(note, saved(r))).error);

        // Looks up an object by class and id only; the next assertion shows fetch fills this very
        // instance and hands it back as the value.
        MLObject copy = new ObjectLookup().lookupObject("Note", id);
        assertEquals(copy, call(r -> ObjectRequests.fetch(copy, Sdk.fetched(r))).value);
        assertEquals("second", copy.get("text"));

        assertNull(call(r -> ObjectRequests.delete(note, deleted(r))).error);
        // The same id was just deleted through note, so deleting it again through copy fails with
        // DELETE_FAILED rather than succeeding silently.
        assertEquals(MLException.DELETE_FAILED, call(r -> ObjectRequests.delete(copy, deleted(r))).error.getCode());
    }

    /** The README's example, as written there. */
    @Test
    public void readmeExample() throws Exception {
        Sdk.Result result = new Sdk.Result();
        DalvoMex.initialize(RuntimeEnvironment.getApplication(), "appId", "clientKey");
        MLObject note = new MLObject("Note");
        note.put("likes", 3);
        // The query is started only from inside the save callback, so it runs after the row exists
        // and can match likes 3 > 2.
        OperationWorker.run(ObjectRequests.save(note, new SaveCallback() {
            public void done(MLException e) {
                MLQuery<MLObject> query = new MLQuery<MLObject>("Note").whereGreaterThan("likes", 2);
                OperationWorker.run(QueryRequests.find(query, new FindCallback<MLObject>() {
                    public void done(List<MLObject> notes, MLException e) { result.set(notes.get(0).get("likes"), e); }
                }));
            }
        }));
        // Sdk.await waits until the result has been set the given number of times, here once by
        // the nested find callback.
        assertEquals(3, Sdk.await(result, 1).value);
    }

    @Test
    public void savesAndDeletesInBatchesOfAtMostFifty() throws Exception {
        List<MLObject> notes = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            notes.add(new MLObject("Note"));
            notes.get(i).put("n", i);
        }
        assertNull(call(r -> ObjectRequests.saveAll(notes, saved(r))).error);
        MLObject last = new ObjectLookup().lookupObject("Note", notes.get(2).getObjectId());
        assertNull(call(r -> ObjectRequests.fetch(last, Sdk.fetched(r))).error);
        assertEquals(2, last.get("n"));

        assertNull(call(r -> ObjectRequests.deleteAll(notes, deleted(r))).error);
        // A fetch after deleteAll reports OBJECT_NOT_FOUND, unlike the DELETE_FAILED a repeated
        // delete gets above.
        assertEquals(MLException.OBJECT_NOT_FOUND, call(r -> ObjectRequests.fetch(last, Sdk.fetched(r))).error.getCode());
        List<MLObject> tooMany = new ArrayList<>();
        for (int i = 0; i < 51; i++) tooMany.add(new MLObject("Note"));
        // 51 objects exceed the batch size of 50, so saveAll throws at once and the null callback
        // is never reached.
        assertThrows(MLException.class, () -> ObjectRequests.saveAll(tooMany, null));
    }

    /**
     * Sets the policy, runs one find, waits for the expected number of callbacks, requires no
     * error and returns the list last set, which may be null.
     */
    private List<?> find(MLQuery<MLObject> query, CachePolicy policy, int calls) throws Exception {
        query.setCachePolicy(policy);
        Sdk.Result result = new Sdk.Result();
        OperationWorker.run(QueryRequests.find(query, Sdk.found(result)));
        Sdk.await(result, calls);
        assertNull(result.error);
        return (List<?>) result.value;
    }

    @Test
    public void queriesInEachCachePolicy() throws Exception {
        // The nanoTime suffix gives a class name no earlier run used, so neither stale rows nor
        // stale cached answers can match the query.
        String className = "Score" + System.nanoTime();
        for (int value : new int[] {5, 15}) {
            MLObject score = new MLObject(className);
            score.put("value", value);
            call(r -> ObjectRequests.save(score, saved(r)));
        }
        MLQuery<MLObject> query = new MLQuery<MLObject>(className).whereGreaterThan("value", 10);
        // Nothing has been cached for this query yet, so CACHE_ONLY answers with a null list and
        // no error.
        assertNull(find(query, CachePolicy.CACHE_ONLY, 1));
        List<?> found = find(query, CachePolicy.NETWORK_ONLY, 1);
        assertEquals(15, ((MLObject) found.get(0)).get("value"));
        assertEquals(1, find(query, CachePolicy.CACHE_ONLY, 1).size());
        assertNull("a cached answer is read once", find(query, CachePolicy.CACHE_ONLY, 1));
        // The cache was emptied by the read just before, so this answer must come from the
        // network.
        assertEquals(1, find(query, CachePolicy.CACHE_ELSE_NETWORK, 1).size());
        assertEquals(1, find(query, CachePolicy.NETWORK_ELSE_CACHE, 1).size());
        // CACHE_THEN_NETWORK reports twice, once from each source, so the helper waits for two
        // callbacks.
        assertEquals(1, find(query, CachePolicy.CACHE_THEN_NETWORK, 2).size());
        // The network answer of the previous query is what fills the cache again for this read.
        assertEquals(1, find(query, CachePolicy.CACHE_ONLY, 1).size());

        // Refills the cache so the fallback below has an answer to read once the network fails.
        find(query, CachePolicy.NETWORK_ONLY, 1);
        String apiUrl = DalvoMex.apiUrl;
        DalvoMex.apiUrl = "http://localhost:1/2.0"; // nothing answers there: the network request fails
        // With the network request failing, NETWORK_ELSE_CACHE still yields the one cached match
        // and no error.
        assertEquals(1, find(query, CachePolicy.NETWORK_ELSE_CACHE, 1).size());
        DalvoMex.apiUrl = apiUrl;
    }
}
