/*
 * Stand-in for the CUCC carrier sign-in SDK: the callback of a token request.
 */
package com.unicom.xiaowo.login;

public interface b_2 {
    void a(String result);

    void a(String result, Throwable t);
}
