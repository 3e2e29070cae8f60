/*
 * ResultCallback whose result is a List of the MLObject subtype T.
 */
package com.dalvomex;

import java.util.List;

public abstract class FindCallback<T extends MLObject> extends ResultCallback<List<T>> {
}
