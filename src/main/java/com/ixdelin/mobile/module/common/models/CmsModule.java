package com.ixdelin.mobile.module.common.models;

/**
 * A module whose screen shows cms content.
 */
public class CmsModule extends Module {
}
