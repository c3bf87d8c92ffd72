package com.obvodor.core.data.model.entity

/**
 * Sealed, so a when over Image and Video needs no else branch. Every item has an id and url.
 */
sealed class BannerItem {
    abstract val id: String
    abstract val url: String

    /**
     * 图片类型数据
     * @param id 唯一标识
     * @param url 图片加载地址
     * @param resId R.drawable Id
     */
    data class Image(
        override val id: String,
        override val url: String,
        val resId: Int,
    ) : BannerItem()

    /**
     * 视频类型数据
     * @param id 唯一标识
     * @param url 视频地址
     * @param thumbnailUrl 视频封面
     */
    data class Video(
        override val id: String,
        override val url: String,
        val thumbnailUrl: String? = null,
    ) : BannerItem()
}
