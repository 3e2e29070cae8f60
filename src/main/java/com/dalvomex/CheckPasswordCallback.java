/*
 * Abstract VoidCallback subclass with no members beyond what it inherits.
 */
package com.dalvomex;

public abstract class CheckPasswordCallback extends VoidCallback {
}
