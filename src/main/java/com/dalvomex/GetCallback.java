/*
 * ResultCallback whose result is one object of the MLObject subtype T.
 */
package com.dalvomex;

public abstract class GetCallback<T extends MLObject> extends ResultCallback<T> {
}
