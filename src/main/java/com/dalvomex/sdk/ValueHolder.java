/*
 * Mutable box holding a single value, null until setValue runs.
 */
package com.dalvomex.sdk;

public class ValueHolder<T> {

    private T value;

    public void setValue(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

}
