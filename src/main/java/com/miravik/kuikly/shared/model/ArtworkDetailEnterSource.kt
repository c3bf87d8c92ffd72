/*
 * Maps the string codes for where an artwork detail was opened from onto enum constants.
 */
package com.miravik.kuikly.shared.model

/**
 * 作品详情入口来源
 */
enum class ArtworkDetailEnterSource(val value: String) {
    ARTWORK_LIST("artwork_list"),
    LIKE_LIST("like_list"),
    SHARE("share"),
    INSPIRATION_LIST("inspiration_list"),
    INSPIRATION_OLD("inspiration_old");

    companion object {
        // 未匹配的值回退为 ARTWORK_LIST
        fun from(value: String): ArtworkDetailEnterSource {
            // Matching is exact and case-sensitive: "share" yields SHARE, while "Share" falls back
            // to ARTWORK_LIST.
            return entries.find { it.value == value } ?: ARTWORK_LIST
        }
    }
}
