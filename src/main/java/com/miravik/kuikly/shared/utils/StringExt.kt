/*
 * Adds a string length count that treats surrogate pairs as one character, plus an id-presence
 * check.
 */
package com.miravik.kuikly.shared.utils

/**
 * 统计字符长度（处理特殊字符如表情符号等）
 */
fun String.countCharacters(): Int {
    var count = 0
    var i = 0
    while (i < this.length) {
        val char = this[i]
        // 检查是否是代理对（用于处理特殊字符）
        if (Character.isHighSurrogate(char) && i + 1 < this.length && Character.isLowSurrogate(this[i + 1])) {
            count++
            i += 2
        } else {
            count++
            i++
        }
    }
    return count
}

/**
 * 判断是否为有效的标识符字符串。
 * 有效标识需满足：非空非空白，且不等于 "0"
 */
fun hasEffectiveIdentity(value: String?): Boolean {
    // null, "", "  " and "0" all give false.
    return !value.isNullOrBlank() && value != "0"
}
