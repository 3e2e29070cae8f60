/*
 * ResultCallback whose result is an MLUser, the MLObject subtype built for _User.
 */
package com.dalvomex;

public abstract class LogInCallback extends ResultCallback<MLUser> {
}
