/*
 * Declares no members; behaves exactly as VoidCallback under its own type name.
 */
package com.dalvomex;

public abstract class ValidateUsernameCallback extends VoidCallback {
}
