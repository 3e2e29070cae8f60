/*
 * Abstract VoidCallback subclass that declares nothing beyond its parent.
 */
package com.dalvomex;

public abstract class DeleteCallback extends VoidCallback {
}
