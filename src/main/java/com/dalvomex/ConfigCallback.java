/*
 * ResultCallback whose result type is MLCloudConfig, the server-kept key-value settings.
 */
package com.dalvomex;

public abstract class ConfigCallback extends ResultCallback<MLCloudConfig> {
}
