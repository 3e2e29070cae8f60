package com.ixdelin.mobile.module.circle.models;

/**
 * A follow relation, with the user who follows.
 */
public class Relation {

    private FollowerUser followerUser;

    /**
     * Null when the relation carries no follower, so check it before reading the nickname.
     */
    public FollowerUser getFollowerUser() {
        return followerUser;
    }

    public static class FollowerUser {

        private String nickname;

        public String getNickname() {
            return nickname;
        }
    }
}
