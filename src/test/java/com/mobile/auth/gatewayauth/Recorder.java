package com.mobile.auth.gatewayauth;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Records what the helpers' listeners get; a pre-login result as "vendor ret". */
public class Recorder implements TokenResultListener, PreLoginResultListener {
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();

    @Override
    public void onTokenFailed(String ret) {
        results.add(ret);
    }

    /**
     * The space lets tests split the vendor from the JSON with a limit of two.
     */
    @Override
    public void onTokenFailed(String vendor, String ret) {
        results.add(vendor + " " + ret);
    }

    public String next() throws InterruptedException {
        // Callbacks can come from other threads, so this waits up to five seconds and fails the
        // test if none arrives.
        String result = results.poll(5, TimeUnit.SECONDS);
        assertNotNull("no callback", result);
        return result;
    }

    /** Waits out the CMCC timeout (one second) and finds no further result. */
    public void noMore() throws InterruptedException {
        assertNull("another callback", results.poll(1500, TimeUnit.MILLISECONDS));
    }
}
