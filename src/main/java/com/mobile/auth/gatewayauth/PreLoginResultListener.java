package com.mobile.auth.gatewayauth;

/**
 * Receives the outcome of a pre-login request: the carrier ("CMCC", "CUCC") and its raw result.
 */
public interface PreLoginResultListener {
    /**
     * Called with the carrier's name and its raw result.
     */
    void onTokenFailed(String vendor, String ret);
}
