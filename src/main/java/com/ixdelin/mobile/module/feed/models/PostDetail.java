package com.ixdelin.mobile.module.feed.models;

import java.io.Serializable;

/**
 * A post shown on one page of the post detail pager; it travels in its fragment's arguments.
 */
public class PostDetail implements Serializable {
}
