/*
 * Shows one material full screen in a black column: a transparent status-bar spacer, a
 * FullScreenMaterialResourceView sized to the remaining area, and a 48-high bottom bar with a back
 * button. Every setting is read from the route params once, when body's builder runs. Each absent
 * or empty value falls back to a built-in default. Tapping the back button closes the page through
 * the router module.
 */
package com.miravik.kuikly.shared.pages.material

import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.components.material.FullScreenMaterialResourceView
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.View

/**
 * 素材全屏预览页面
 *
 * 路由参数（均可选，无参数时使用默认值）：
 * - assetType: String       — 素材类型（默认 "video"）
 * - mediaUrl: String        — 图片 URL
 * - thumbUrl: String        — 缩略图 URL
 * - videoUrl: String        — 视频 URL
 * - videoAutoPlay: Boolean  — 视频自动播放（默认 true）
 * - videoPreload: Boolean   — 视频预加载（默认 false）
 * - mediaWidth: Int         — 媒体原始宽（默认 1080）
 * - mediaHeight: Int        — 媒体原始高（默认 1920）
 * - ratioType: String       — 画面比例（默认 "9:16"）
 * - durationSec: Int        — 时长秒（默认 0）
 */
class MaterialPreviewPage : BasePager() {

    override fun body(): ViewContainer<*, *>.() -> Unit {
        // body returns the builder lambda, which lays out the page when invoked.
        return {
            attr {
                backgroundColor(Color(0xFF000000))
                flexDirectionColumn()
            }

            // The status bar height sizes the top spacer and is also subtracted from the media
            // area below.
            val sbHeight = pager.pageData.statusBarHeight

            val canvasWidth = pager.pageData.pageViewWidth
            // The media area gets the page height minus the status bar and the 48-high bottom bar, e.g. 844 - 47 - 48 = 749.
            val canvasHeight = pager.pageData.pageViewHeight - sbHeight - 48f
            val params: JSONObject? = pager.pageData.params
            // Blank strings count as absent, so an empty assetType still becomes "video".
            val assetType = params?.optString("assetType")?.takeIf { it.isNotEmpty() } ?: "video"
            val mediaUrl = params?.optString("mediaUrl")?.takeIf { it.isNotEmpty() } ?: "https://asset.gdtimg.com/0bc3eiafwaaamuaagh6xpbut2iwelmraawya.f2000.jpeg?dis_k=8089cb34fa8a202aebe9e124d45739f5&dis_t=1778672408"
            val thumbUrl = params?.optString("thumbUrl")?.takeIf { it.isNotEmpty() } ?:  "https://asset.gdtimg.com/0bc3eiafwaaamuaagh6xpbut2iwelmraawya.f2000.jpeg?dis_k=8089cb34fa8a202aebe9e124d45739f5&dis_t=1778672408"
            val videoUrl = params?.optString("videoUrl")?.takeIf { it.isNotEmpty() } ?: "https://asset.gdtimg.com/0bc36qafwaaaw4aahswxpbut35gelp2aawya.f0.mp4?dis_k=ae512c74c253fc4d654b2997cbf9c556&dis_t=1778672408&m=be19595cf4b090c970992960de7b2f47"
            // A missing key yields the given default of true, and null params also give true.
            val videoAutoPlay = params?.optBoolean("videoAutoPlay", true) ?: true
            // With no explicit default, optBoolean gives false for a missing key.
            val videoPreload = params?.optBoolean("videoPreload") ?: false
            // The defaults describe a 1080 by 1920 portrait frame, which matches the 9:16 ratio
            // default below.
            val mediaWidth = params?.optInt("mediaWidth", 1080) ?: 1080
            val mediaHeight = params?.optInt("mediaHeight", 1920) ?: 1920
            val ratioType = params?.optString("ratioType")?.takeIf { it.isNotEmpty() } ?: "9:16"
            // A missing durationSec reads as 0 and is converted to Float for the view.
            val durationSec = params?.optInt("durationSec")?.toFloat() ?: 0f

            // 状态栏占位
            View {
                // The spacer keeps the media below the status bar and lets the black page
                // background show through.
                attr {
                    height(sbHeight)
                    backgroundColor(Color.TRANSPARENT)
                }
            }

            // 媒体预览区域
            FullScreenMaterialResourceView {
                // Passes every parsed route value, plus the computed canvas size, to the resource
                // view.
                attr {
                    this.assetType = assetType
                    this.mediaUrl = mediaUrl
                    this.thumbUrl = thumbUrl
                    this.videoUrl = videoUrl
                    this.videoAutoPlay = videoAutoPlay
                    this.videoPreload = videoPreload
                    this.mediaWidth = mediaWidth
                    this.mediaHeight = mediaHeight
                    this.ratioType = ratioType
                    this.screenWidth = canvasWidth
                    this.screenHeight = canvasHeight
                    this.durationSec = durationSec
                }
            }

            // This is the bottom bar; its 48 height must stay in step with the subtraction in
            // canvasHeight.
            View {
                attr {
                    height(48f)
                    flexDirectionRow()
                    alignItemsCenter()
                    paddingLeft(16f)
                    paddingRight(16f)
                }
                // The 24 by 24 box gives the 10 by 16 back icon a larger, centered tap area.
                View {
                    attr {
                        width(24f)
                        height(24f)
                        justifyContentCenter()
                        alignItemsCenter()
                    }
                    event {
                        click {
                            // Closes this page through the router module registered as
                            // KRRouterModule.
                            getPager().acquireModule<RouterModule>("KRRouterModule").closePage()
                        }
                    }
                    Image {
                        attr {
                            width(10f)
                            height(16f)
                            src(ImageUri.commonAssets("artwork_detail_back.png"))
                            resizeContain()
                        }
                    }
                }
            }
        }
    }
}
