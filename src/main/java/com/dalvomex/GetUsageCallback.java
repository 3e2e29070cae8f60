package com.dalvomex;

import android.support.v4.util.Pair;

/** Given the private files' count and their capacity in bytes, or the error. */
public abstract class GetUsageCallback extends ResultCallback<Pair<Integer, Long>> {
}
