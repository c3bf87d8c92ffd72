/*
 * Two follow-list tabs, each matched by its string key.
 */
package com.miravik.kuikly.shared.pages.profile

internal enum class FollowListTab(val key: String) {
    FOLLOWING("following"),
    FANS("fans");

    companion object {
        /**
         * Null or unmatched keys yield FOLLOWING.
         */
        fun fromKey(value: String?): FollowListTab {
            return entries.firstOrNull { it.key == value } ?: FOLLOWING
        }
    }
}
