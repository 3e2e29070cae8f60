/*
 * Stand-in for the CUCC carrier sign-in SDK: the listener of a pre-login request.
 */
package com.unicom.xiaowo.login;

public interface a_2 {
    void a(String result);
}
