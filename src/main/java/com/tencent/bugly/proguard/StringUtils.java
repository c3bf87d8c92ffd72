/*
 * String helpers for the custom-field code: capping values at 1024 characters and testing
 * membership in the preset key arrays.
 */
package com.tencent.bugly.proguard;

import android.text.TextUtils;

public abstract class StringUtils {

    /**
     * 对字符串进行截取，最多保留1024个字符
     *
     * @param str 原始字符串
     * @return 截取后的字符串
     */
    public static String truncate(String str) {
        // Null becomes "". A 1500-character string keeps its first 1024 characters.
        if (str == null) {
            return "";
        } else {
            return str.length() > 1024 ? str.substring(0, 1024) : str;
        }
    }

    public static boolean contains(String[] array, String item) {
        // Null or empty items never match, even if the array holds such an entry.
        if (item == null || item.isEmpty()) {
            return false;
        }
        for (String temp : array) {
            if (TextUtils.equals(temp, item)) {
                return true;
            }
        }
        return false;
    }

}
