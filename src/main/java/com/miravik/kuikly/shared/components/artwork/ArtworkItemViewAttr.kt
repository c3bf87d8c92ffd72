/*
 * Holds the inputs of one artwork page: media URLs and sizes, screen size, user and prompt text,
 * task and source fields, and the bridge module. The view passed in is the owning ArtworkItemView.
 * Five setters forward their new value to it, so the host can change like, collect, share and
 * video state just by assigning attr fields. Other fields are read only when the view's body and
 * attr blocks use them.
 */
package com.miravik.kuikly.shared.components.artwork

import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.model.ArtworkDetailEnterSource
import com.miravik.kuikly.shared.model.ArtworkInfoData
import com.tencent.kuikly.core.base.ComposeAttr

/**
 * 作品项展示组件的属性定义。
 *
 * 该类保存列表项需要的媒体信息、互动数据和提示词信息。
 * 其中 `videoUrl` / `likeCountText` / `shareCountText` / `isLike` / `isCollect`
 * 在赋值时会同步给所属的视图。
 */
class ArtworkItemViewAttr(
    private val view: ArtworkItemView
) : ComposeAttr() {
    /** 作品数据。 */
    var asset: ArtworkInfoData? = null
    /** 作品类型，例如 image 或 video。 */
    var assetType: String = "image"
    /** 作品素材主图 URL。 */
    var bgImageUrl: String = ""
    /** 作品封面图 URL。 */
    var thumbUrl: String = ""
    /** 原始视频素材地址。 */
    var videoUrl: String = ""
        set(value) {
            // Stores the value, then updates the view's observable copy, which is what the video
            // actually reads.
            field = value
            view.syncEffectiveVideoUrl(value)
        }
    /** 是否自动播放视频。 */
    var videoAutoPlay: Boolean = true
    /** 作者头像 URL。 */
    var avatarUrl: String = ""
    /** 点赞数展示文案。 */
    var likeCountText: String = "0"
        set(value) {
            // These setters also run inside the host's init block before the right group exists.
            // The view keeps the value and replays it when the child's ref arrives.
            field = value
            view.syncLikeCountText(value)
        }
    /** 是否已点赞。 */
    var isLike: Boolean = false
        set(value) {
            field = value
            view.syncIsLike(value)
        }
    /** 分享数展示文案。 */
    var shareCountText: String = "0"
        set(value) {
            field = value
            view.syncShareCountText(value)
        }
    /** 作者关注关系。 */
    var followType: String = "FOLLOW_TYPE_UNKNOWN"
    /** 作者昵称。 */
    var userName: String = ""
    /** 提示词正文。 */
    var promptText: String = ""
    /** 是否展开提示词。 */
    var isPromptExpanded: Boolean = false
    /** 素材返回的原始宽度。 */
    var mediaWidth: Int = 0
    /** 素材返回的原始高度。 */
    var mediaHeight: Int = 0
    /** 引用图片宽度。 */
    var referImageWidth: Int = 0
    /** 引用图片高度。 */
    var referImageHeight: Int = 0
    /** 屏幕宽度。 */
    var screenWidth: Float = 0f
    /** 屏幕高度。 */
    var screenHeight: Float = 0f
    /** 视频是否提前预加载。 */
    var videoPreload: Boolean = false
    /** 隐藏头像。 */
    var hideAvatar: Boolean = false
    /** 桥接模块。 */
    var bridgeModule: BridgeModule? = null
    /** 是否显示收藏按钮。 */
    var showCollectButton: Boolean = false
        set(value) {
            field = value
        }
    /** 是否已收藏。 */
    var isCollect: Boolean = false
        set(value) {
            // Forwards to the view, which stores the flag and pushes it to the right column.
            field = value
            view.syncIsCollect(value)
        }
    /** 任务类型。 */
    var taskType: String = ""
    /** 任务子类型。 */
    var taskSubType: String = ""
    /** 引用图片地址。 */
    var referImageUrl: String = ""
    /** 进入详情的来源。 */
    var enterSource: String = ArtworkDetailEnterSource.ARTWORK_LIST.value
    /** 当前页面来源。 */
    var pageSource: String = ""
    /** 九宫格图片地址列表。 */
    var nineGridUrls: List<String> = emptyList()
}
