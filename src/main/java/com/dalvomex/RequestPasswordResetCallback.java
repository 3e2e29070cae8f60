/*
 * A VoidCallback subtype with no members, told only of success or error.
 */
package com.dalvomex;

public abstract class RequestPasswordResetCallback extends VoidCallback {
}
