/*
 * Orders Relation entries by a one-letter key: the uppercased first pinyin initial of the
 * follower's nickname. Empty keys come first, then keys that are not A–Z such as digits or
 * symbols, then letters, and keys within each group compare as strings.
 */
package com.ixdelin.mobile.module.circle.utils;

import android.text.TextUtils;

import com.ixdelin.mobile.module.circle.models.Relation;

import java.util.Comparator;

public class NicknameComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        String pinyin1 = "";
        Relation relation1 = (Relation) o1;
        Relation relation2 = (Relation) o2;
        // A null, empty or missing nickname leaves the key empty.
        if (relation1 != null && relation1.getFollowerUser() != null
                && relation1.getFollowerUser().getNickname() != null
                && relation1.getFollowerUser().getNickname().length() > 0) {
            // For example, a nickname of two Chinese characters read "zhang san" gives initials
            // "ZS" and key "Z", while "abc" passes through PinyinUtils unchanged and becomes "A"
            // after uppercasing.
            pinyin1 = PinyinUtils.toPinyinInitials(relation1.getFollowerUser().getNickname()).substring(0, 1).toUpperCase();
        }
        String pinyin2 = "";
        if (relation2 != null && relation2.getFollowerUser() != null
                && relation2.getFollowerUser().getNickname() != null
                && relation2.getFollowerUser().getNickname().length() > 0) {
            pinyin2 = PinyinUtils.toPinyinInitials(relation2.getFollowerUser().getNickname()).substring(0, 1).toUpperCase();
        }
        // An empty key sorts before every other key.
        if (TextUtils.isEmpty(pinyin1) || TextUtils.isEmpty(pinyin2)) return pinyin1.compareTo(pinyin2);
        char pinyin1Char = pinyin1.charAt(0);
        char pinyin2Char = pinyin2.charAt(0);
        // A letter key returns 1 against a non-letter key, so "#" or "3" sorts before "A".
        if (pinyin1Char >= 'A' && pinyin1Char <= 'Z') {
            if (pinyin2Char >= 'A' && pinyin2Char <= 'Z') {
                return pinyin1.compareTo(pinyin2);
            }

            return 1;
        }

        // This is the mirror case, where a non-letter key against a letter key returns -1; two
        // non-letter keys compare by character code.
        return pinyin2Char >= 'A' && pinyin2Char <= 'Z' ? -1 : pinyin1.compareTo(pinyin2);
    }
}
