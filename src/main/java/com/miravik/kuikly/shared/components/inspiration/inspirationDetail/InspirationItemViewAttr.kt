/*
 * Holds the per-item attributes for InspirationItemView: the asset, the media and video settings,
 * the social counters and the prompt state.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationDetail

import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.model.InspirationAsset
import com.tencent.kuikly.core.base.ComposeAttr

/**
 * Keeps a reference to its owning view so that property setters can call back into it.
 */
class InspirationItemViewAttr(private val view: InspirationItemView) : ComposeAttr() {
    var asset: InspirationAsset? = null
    var bridgeModule: BridgeModule? = null
    var screenWidth: Float = 0f
    var screenHeight: Float = 0f

    var assetType: String = "image"
    var bgImageUrl: String = ""
    var videoUrl: String = ""
        set(value) {
            field = value
            view.syncEffectiveVideoUrl(value)
        }
    var videoAutoPlay: Boolean = true
    var videoPreload: Boolean = false
    var avatarUrl: String = ""
    var likeCountText: String = "99"

    var shareCountText: String = "20"

    /** 当前用户是否已点赞 */
    var isLiked: Boolean = false
    var userName: String = ""

    var promptText: String = ""
    var isPromptExpanded: Boolean = false
    var taskSubType: String = ""
    var referImageUrl: String = ""
    var mediaWidth: Int = 0
    var mediaHeight: Int = 0
    var referImageWidth: Int = 0
    var referImageHeight: Int = 0
}
