/*
 * Whose asset home is shown. fromKey falls back to SELF for a null or unknown key.
 */
package com.miravik.kuikly.shared.model

enum class AssetHomeMode(
    val key: String,
) {
    SELF("self"),
    OTHER("other");

    companion object {
        fun fromKey(key: String?): AssetHomeMode = entries.firstOrNull { it.key == key } ?: SELF
    }
}
