package com.ixdelin.mobile.module.common.models;

/**
 * Events the app posts on the EventBus.
 */
public class AMEvent {

    /** A community order's pick-up code was checked off. */
    public static class CommunityOrderVerified {
    }
}
