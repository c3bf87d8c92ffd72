/*
 * Collection sources, each with a lookup key and a display label. fromKey returns null for a null
 * or unknown key, and default gives AI_INSPIRATION.
 */
package com.miravik.kuikly.shared.model

enum class AssetHomeCollectionSource(
    val key: String,
    val label: String,
) {
    AI_INSPIRATION("ai_inspiration", "AI灵感广场"),
    CREATIVE_RANKING("creative_ranking", "创意榜单");

    companion object {
        fun fromKey(key: String?): AssetHomeCollectionSource? = entries.firstOrNull { it.key == key }

        fun default(): AssetHomeCollectionSource = AI_INSPIRATION
    }
}
