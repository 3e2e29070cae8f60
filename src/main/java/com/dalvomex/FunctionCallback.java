/*
 * ResultCallback left generic, so T is whatever result type the caller picks.
 */
package com.dalvomex;

public abstract class FunctionCallback<T> extends ResultCallback<T> {
}
