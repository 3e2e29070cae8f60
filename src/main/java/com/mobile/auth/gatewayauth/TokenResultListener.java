package com.mobile.auth.gatewayauth;

/**
 * Receives the outcome of a token request as a JSON TokenRet.
 */
public interface TokenResultListener {
    /**
     * ret is a TokenRet written as JSON. Parse it to read the code.
     */
    void onTokenFailed(String ret);
}
