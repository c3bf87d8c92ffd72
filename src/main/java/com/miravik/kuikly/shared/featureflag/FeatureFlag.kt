/*
 * Lists feature switches, each keyed by a string and off by default.
 */
package com.miravik.kuikly.shared.featureflag

enum class FeatureFlag(
    val key: String,
    private val defaultValue: Boolean = false
) {
    ACCOUNT_SETTINGS_V2("account_settings_v2"),
    FEEDBACK_ENTRY("feedback_entry")
}
