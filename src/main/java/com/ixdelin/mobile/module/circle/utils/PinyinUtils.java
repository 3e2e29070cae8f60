/*
 * Maps a string character by character: each character above 128 becomes the uppercase, toneless
 * first letter of its first pinyin reading, and all other characters are copied unchanged. A null
 * or empty input gives "#".
 */
package com.ixdelin.mobile.module.circle.utils;

import android.text.TextUtils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 中文转拼音
 */
public class PinyinUtils {
    public static String toPinyinInitials(String chinese) {
        if (TextUtils.isEmpty(chinese)) return "#";

        char[] source = chinese.toCharArray();
        // Uppercase output without tone marks makes the first character of a reading a capital
        // Latin letter.
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        String result = "";
        for (int i = 0; i < source.length; i++) {
            // Characters above 128 are looked up. If the lookup fails, for example because
            // pinyin4j returns null for a non-Chinese character, the character is kept as it is.
            if (source[i] > 128) {
                try {
                    // Only the first reading is used for characters with several readings; for
                    // example, a Chinese surname read "li" followed by "a" gives "La".
                    result += PinyinHelper.toHanyuPinyinStringArray(source[i], format)[0].charAt(0);
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    // A format error stops the loop, and the prefix built so far is returned.
                    break;
                } catch (Exception e) {
                    result += source[i];
                }
            } else {
                result += source[i];
            }
        }

        return result;
    }
}
