/*
 * An empty VoidCallback subtype; subclasses implement done(MLException) only.
 */
package com.dalvomex;

public abstract class SendEmailCallback extends VoidCallback {
}
