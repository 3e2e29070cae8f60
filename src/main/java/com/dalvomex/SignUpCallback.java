/*
 * A memberless VoidCallback; done receives null on success, the error otherwise.
 */
package com.dalvomex;

public abstract class SignUpCallback extends VoidCallback {
}
