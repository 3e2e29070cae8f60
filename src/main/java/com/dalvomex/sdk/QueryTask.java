/*
 * Runs an MLQuery and delivers a list of objects according to the query's cache policy, combining
 * a read of the saved cache with this task's network request. queryFromCache parses the cached
 * JSON text; queryFromNetwork executes the request, saves the raw response as the new cache and
 * parses its results array. Both feed parseResults, which builds one MLObject per entry. prepare
 * is called on the query before anything else.
 */
package com.dalvomex.sdk;

import com.dalvomex.FindCallback;
import com.dalvomex.MLCallback;
import com.dalvomex.MLLog;
import com.dalvomex.MLObject;
import com.dalvomex.MLQuery;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryTask<T extends MLObject> extends RestTask {

  private MLQuery<T> query;

  private MLCallback<List<T>> callback;

  QueryTask(MLQuery<T> query, MLCallback<List<T>> callback) {
    this.query = query;
    this.callback = callback;
  }

  @Override
  public void process() {
    query.prepare();
    switch (query.getCachePolicy()) {
    case CACHE_ONLY:
      queryFromCache(query, callback, true);
      break;
    case CACHE_ELSE_NETWORK:
      // Cache first: an error, a missing cache or an empty list falls through to the network,
      // which then reports to the real callback.
      queryFromCache(query, new FindCallback<T>() {

        @Override
        public void done(List<T> objects, MLException e) {
          if(e == null && objects != null && objects.size() > 0) {
            callback.internalDone(objects, null);
          } else {
            queryFromNetwork(query, callback, task, true);
          }
        }
      }, false);
      break;
    case CACHE_THEN_NETWORK:
      // The callback can fire twice: once with the cached list, or null when there is no cache,
      // and once with the network result.
      queryFromCache(query, callback, false);
      queryFromNetwork(query, callback, task, true);
      break;
    case NETWORK_ELSE_CACHE:
      // updateCache is false here, so a failed network call leaves the cache in place for the
      // fallback to read.
      queryFromNetwork(query, new FindCallback<T>() {

        @Override
        public void done(List<T> objects, MLException e) {
          // On network success the result is read back from the cache that queryFromNetwork just
          // saved. A failure other than nothing found reads the cache instead, if there is one.
          if(e == null || e.getCode() != MLException.OBJECT_NOT_FOUND && query.loadCache() != null) {
            queryFromCache(query, callback, true);
          } else {
            postResult(callback, objects, e);
          }
        }
      }, task, false);
      break;
    case NETWORK_ONLY:
    case IGNORE_CACHE:
      queryFromNetwork(query, callback, task, true);
      break;
    }
  }

  /**
   * Returns null for a null array. mustExists is true only when the query selects no keys. A
   * non-object entry throws JSONException, and the query's stat listener, if any, sees each object
   * as it is parsed.
   */
  private List<T> parseResults(MLQuery<T> query, JSONArray resultsArray) throws JSONException {
    List<T> list;
    if(resultsArray == null) {
      MLLog.d("ML[TaskQuery]", "Nothing found in the response.");
      return null;
    }
    list = new ArrayList<>();
    int len = resultsArray.length();
    boolean mustExists = query.getSelectedKeys() == null || query.getSelectedKeys().size() <= 0;
    for(int i = 0; i < len; i++) {
      JSONObject jsonObject = resultsArray.getJSONObject(i);
      T object = MLObject.fromJson(jsonObject, query.getClassName(), mustExists);
      list.add(object);
      MLQuery.QueryStat stat;
      if((stat = query.getQueryStat()) != null) {
        stat.getListener().onObjectParsed(object);
      }
    }

    return list;
  }

  /**
   * Cache text that was loaded is always cleared afterwards; clear only adds a clear when nothing
   * was loaded. A missing cache posts a null list with no error.
   */
  private void queryFromCache(MLQuery<T> query, MLCallback<List<T>> callback, boolean clear) {
    String cache = query.loadCache();
    if(clear || cache != null) {
      query.saveCache(null);
    }
    if (null == cache) {
      postResult(callback, null, null);
      return;
    }
    try {
      JSONObject jsonObject = new JSONObject(cache);
      JSONArray resultArray = jsonObject.getJSONArray("results");
      List<T> list = parseResults(query, resultArray);
      postResult(callback, list, null);
    } catch (JSONException e) {
      // This method declares no checked exception, so the parse error escapes as unchecked instead
      // of reaching the callback.
      throw MLExceptionHandler.parseJsonError(e);
    }
  }

  /**
   * The raw response, not the validated object, is saved as cache, and only after validation
   * succeeds. updateCache decides whether a failure clears the cache, and an empty or missing
   * results array fails as not found.
   */
  private void queryFromNetwork(MLQuery<T> query, MLCallback<List<T>> callback,
      FileOperation task, boolean updateCache) {
    try {
      JSONObject jsonObject = executeAsJsonObject();
      query.onNetworkResponse();
      JSONObject validated;
      try {
        validated = task.validateResponse(jsonObject);
      } catch (MLException e) {
        if(updateCache) {
          query.saveCache(null); // Fail, clear the cache.
        }
        postResult(callback, null, e);
        return;
      }
      query.saveCache(jsonObject);
      // With no callback, the response is still cached but never parsed.
      if (null == callback) {
        return;
      }
      JSONArray resultArray = validated.optJSONArray("results");
      if (null == resultArray || resultArray.length() == 0) {
        throw MLExceptionHandler.notFound();
      }
      List<T> list = parseResults(query, resultArray);
      query.onResultsParsed();
      postSuccess(callback, list);
    } catch (MLException e) {
      if(updateCache) {
        query.saveCache(null); // Fail, clear the cache.
      }
      postFailure(callback, e);
    } catch (JSONException e) {
      throw MLExceptionHandler.parseJsonError(e);
    }
  }
}
