/*
 * Empty abstract class that declares no fields or methods.
 */
package com.dalvomex.sdk;

public abstract class BaseResult {
}
