/*
 * Shared helpers for the SDK tests. start brings up backend.Backend and initializes DalvoMex with
 * the Robolectric application, and the tests call it before any request. call gives a new Result
 * to the caller's lambda, which builds a FileOperation whose callback writes into that Result. It
 * runs the operation through OperationWorker, then idles the main looper until the callback has
 * been called at least once. Every callback factory below ends in Result.set, so every test reads
 * value and error the same way.
 */
package com.dalvomex.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.Backend;
import com.dalvomex.ChangePasswordCallback;
import com.dalvomex.CheckPasswordCallback;
import com.dalvomex.DalvoMex;
import com.dalvomex.DeleteCallback;
import com.dalvomex.FindCallback;
import com.dalvomex.GetCallback;
import com.dalvomex.LogInCallback;
import com.dalvomex.MLObject;
import com.dalvomex.MLUser;
import com.dalvomex.ProgressCallback;
import com.dalvomex.RequestEmailVerifyCallback;
import com.dalvomex.RequestPasswordResetCallback;
import com.dalvomex.ResultCallback;
import com.dalvomex.SaveCallback;
import com.dalvomex.SignUpCallback;
import com.dalvomex.ValidateUsernameCallback;
import com.dalvomex.exception.MLException;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Starts the backend stand-in and the SDK; runs an operation on the worker and waits for its callback. */
final class Sdk {

    static void start() throws Exception {
        Backend.start();
        DalvoMex.initialize(RuntimeEnvironment.getApplication(), "app", "key");
    }

    /** What a callback was given, at its last call. */
    static final class Result {
        /**
         * Read by the polling in waitFor without taking the lock, hence volatile, like the two
         * fields below.
         */
        volatile int calls;
        volatile Object value;
        volatile MLException error;

        /**
         * Synchronized so value, error and the count change together; a second call replaces the
         * first call's value and error and raises calls to 2.
         */
        synchronized void set(Object value, MLException error) {
            this.value = value;
            this.error = error;
            calls++;
        }
    }

    /**
     * Receives the Result it must report into, so the callback is wired before the operation
     * exists.
     */
    interface Call {
        FileOperation start(Result result);
    }

    /**
     * A new Result per call, so one request's outcome never shows up in another's; returns once
     * the callback has run at least once.
     */
    static Result call(Call call) throws InterruptedException {
        Result result = new Result();
        OperationWorker.run(call.start(result));
        return await(result, 1);
    }

    /**
     * Returns once the callback has run calls times or more, for example await(r, 2) for an
     * operation that reports twice; fails on the waitFor deadline.
     */
    static Result await(Result result, int calls) throws InterruptedException {
        waitFor(() -> result.calls >= calls);
        return result;
    }

    /** Idles the main looper, where the tasks post their callbacks, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Deadline of 10000 ms; the time is checked after each idle and before the sleep, so a
        // failure comes at most one idle plus 5 ms past it.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Callbacks posted to the main looper run during this idle; without it they stay
            // queued and the condition never turns true.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(5);
        }
    }

    static <T> ResultCallback<T> got(Result r) {
        return new ResultCallback<T>() { public void done(T value, MLException e) { r.set(value, e); } };
    }

    static GetCallback<MLObject> fetched(Result r) {
        return new GetCallback<MLObject>() { public void done(MLObject value, MLException e) { r.set(value, e); } };
    }

    static FindCallback<MLObject> found(Result r) {
        return new FindCallback<MLObject>() { public void done(List<MLObject> value, MLException e) { r.set(value, e); } };
    }

    static LogInCallback loggedIn(Result r) {
        return new LogInCallback() { public void done(MLUser user, MLException e) { r.set(user, e); } };
    }

    static SaveCallback saved(Result r) {
        // Callbacks without a payload record a null value, so tests check only error on them.
        return new SaveCallback() { public void done(MLException e) { r.set(null, e); } };
    }

    static DeleteCallback deleted(Result r) {
        return new DeleteCallback() { public void done(MLException e) { r.set(null, e); } };
    }

    static SignUpCallback signedUp(Result r) {
        return new SignUpCallback() { public void done(MLException e) { r.set(null, e); } };
    }

    static RequestPasswordResetCallback resetRequested(Result r) {
        return new RequestPasswordResetCallback() { public void done(MLException e) { r.set(null, e); } };
    }

    static RequestEmailVerifyCallback verifyRequested(Result r) {
        return new RequestEmailVerifyCallback() { public void done(MLException e) { r.set(null, e); } };
    }

    static CheckPasswordCallback checked(Result r) {
        return new CheckPasswordCallback() { public void done(MLException e) { r.set(null, e); } };
    }

    static ValidateUsernameCallback validated(Result r) {
        return new ValidateUsernameCallback() { public void done(MLException e) { r.set(null, e); } };
    }

    static ChangePasswordCallback changed(Result r) {
        return new ChangePasswordCallback() { public void done(MLException e) { r.set(null, e); } };
    }

    /** Keeps each percent an upload or download reports. */
    static ProgressCallback progress(List<Integer> percents) {
        return new ProgressCallback() { public void done(int percent) { percents.add(percent); } };
    }
}
