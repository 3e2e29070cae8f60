/*
 * Abstract VoidCallback subclass that adds no members of its own.
 */
package com.dalvomex;

public abstract class ChangePasswordCallback extends VoidCallback {
}
