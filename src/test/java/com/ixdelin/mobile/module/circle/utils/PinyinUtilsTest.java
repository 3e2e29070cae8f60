/*
 * Checks toPinyinInitials: Chinese characters become upper-case pinyin initials, letters and
 * digits pass through unchanged, and empty or null input gives "#".
 */
package com.ixdelin.mobile.module.circle.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinyinUtilsTest {

    @Test
    public void initialsOfChineseKeepOtherCharactersAndEmptyIsHash() {
        assertEquals("ZG", PinyinUtils.toPinyinInitials("中国"));
        assertEquals("A1ZW", PinyinUtils.toPinyinInitials("A1张伟"));
        assertEquals("#", PinyinUtils.toPinyinInitials(""));
        assertEquals("#", PinyinUtils.toPinyinInitials(null));
    }
}
