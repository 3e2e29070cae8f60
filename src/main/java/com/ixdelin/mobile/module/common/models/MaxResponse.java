package com.ixdelin.mobile.module.common.models;

import java.util.List;

/** A page of results as the app API answers a list query. */
public class MaxResponse<T> {

    /**
     * Only the results list of the answer is kept.
     */
    private List<T> results;

    public List<T> getResults() {
        return results;
    }
}
