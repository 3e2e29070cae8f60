/*
 * Adds nothing to VoidCallback; it only gives this callback its own type.
 */
package com.dalvomex;

public abstract class RequestEmailVerifyCallback extends VoidCallback {
}
