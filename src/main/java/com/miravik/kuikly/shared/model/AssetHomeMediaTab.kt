/*
 * Media filter tabs with keys and labels, plus which tabs each screen shows.
 */
package com.miravik.kuikly.shared.model

enum class AssetHomeMediaTab(
    val key: String,
    val label: String,
) {
    ALL("all", "全部"),
    WX_CHANNELS_FEED("wx_channels_feed", "视频号"),
    IMAGE("image", "图片"),
    VIDEO("video", "视频");

    companion object {
        private val DEFAULT_TABS = listOf(ALL, IMAGE, VIDEO)
        private val COLLECTION_TABS = listOf(IMAGE, VIDEO)
        private val CREATIVE_RANKING_COLLECTION_TABS = listOf(WX_CHANNELS_FEED, IMAGE, VIDEO)

        /**
         * Returns null for a null or unknown key.
         */
        fun fromKey(key: String?): AssetHomeMediaTab? = entries.firstOrNull { it.key == key }

        /**
         * The COLLECTION top tab shows only image and video. Every other top tab also shows ALL,
         * placed first.
         */
        fun tabsFor(topTab: AssetHomeTopTab): List<AssetHomeMediaTab> = when (topTab) {
            AssetHomeTopTab.COLLECTION -> COLLECTION_TABS
            else -> DEFAULT_TABS
        }

        /**
         * Only the creative-ranking source adds the channels feed tab, placed ahead of image and
         * video.
         */
        fun collectionTabsFor(source: AssetHomeCollectionSource): List<AssetHomeMediaTab> = when (source) {
            AssetHomeCollectionSource.AI_INSPIRATION -> COLLECTION_TABS
            AssetHomeCollectionSource.CREATIVE_RANKING -> CREATIVE_RANKING_COLLECTION_TABS
        }
    }
}
