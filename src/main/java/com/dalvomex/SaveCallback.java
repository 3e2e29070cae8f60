/*
 * Inherits done(e) from VoidCallback unchanged; a null error means success.
 */
package com.dalvomex;

public abstract class SaveCallback extends VoidCallback {
}
