/*
 * Null-safe equality: two nulls are equal, and otherwise lhs.equals decides.
 */
package com.tencent.bugly.proguard;

/**
 * 对象工具.
 *
 */
public abstract class ObjectUtils {
    /**
     * 判断对象是否相等
     */
    public static boolean equals(Object lhs, Object rhs) {
        return (lhs == rhs)
                || (lhs != null && lhs.equals(rhs));
    }
}
