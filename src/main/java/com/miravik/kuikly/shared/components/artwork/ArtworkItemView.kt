/*
 * Builds one full-screen artwork page. The page has a media layer sized by
 * computeArtworkMediaLayout, which is a nine-grid panel, an image or a video. It also has a
 * right-hand action column, a collapsed info drawer and, while expanded, a full-screen info
 * drawer. The host sets ArtworkItemViewAttr and listens on ArtworkItemViewEvent. Several attr
 * setters and the internal command methods write observable fields here and push the same values
 * to the right column through its ViewRef. Those refs exist only once the children are built, so
 * the fields keep the latest values and the ref callbacks replay them. Create-similar checks login
 * in a coroutine, pauses video, then routes through ArtworkJumpHelper.
 */
package com.miravik.kuikly.shared.components.artwork

import com.miravik.kuikly.shared.model.ArtworkInfoData
import com.tencent.kuikly.core.base.ViewContainer
import java.util.Locale
import com.miravik.kuikly.shared.components.common.NineGridPreviewPanel
import com.miravik.kuikly.shared.model.ArtworkDetailEnterSource
import com.miravik.kuikly.shared.model.ArtworkSourceExtra
import com.miravik.kuikly.shared.utils.ArtworkJumpHelper
import com.miravik.kuikly.shared.utils.TaskTypeMapping
import com.miravik.kuikly.shared.utils.UserInfoHelper
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.View

// 将原始宽高转换为列表中使用的媒体布局。
internal fun computeArtworkMediaLayout(
    containerWidth: Float,
    screenHeight: Float,
    mediaWidth: Int,
    mediaHeight: Int
): Triple<Float, Float, Boolean> {
    // Missing or non-positive media dimensions fall back to the whole container width and screen
    // height, with contain off.
    if (mediaWidth <= 0 || mediaHeight <= 0) {
        return Triple(containerWidth, screenHeight, false)
    }
    // The 9:16 test compares floats exactly. For example, 1080x1920 gives 0.5625, which equals
    // 9f/16f. By contrast, 720x1281 is not equal and is treated as contain.
    val ratio9By16 = 9f / 16f
    val originalRatio = mediaWidth.toFloat() / mediaHeight.toFloat()
    // 非 9:16 的素材按原始比例计算高度，9:16 素材直接使用屏幕高度。
    val shouldRenderAsContain = originalRatio != ratio9By16
    val renderedWidth = containerWidth
    // Result order is (width, height, contain). For example, a 390 wide container with an 844
    // screen and 1920x1080 media gives a ratio of about 1.778 and a height of about 219.4, with
    // contain true. Tall non-9:16 media is capped at screenHeight.
    val renderedHeight = if (shouldRenderAsContain) {
        (containerWidth / originalRatio).coerceAtMost(screenHeight)
    } else {
        screenHeight
    }
    return Triple(renderedWidth, renderedHeight, shouldRenderAsContain)
}

/**
 * Euclid's algorithm. For example, (1080, 1920) steps through (1920, 1080), (1080, 840), (840,
 * 240), (240, 120) and (120, 0), giving 120. abs keeps the result non-negative for negative
 * inputs.
 */
private fun artworkGreatestCommonDivisor(left: Int, right: Int): Int {
    var firstValue = left
    var secondValue = right
    while (secondValue != 0) {
        val nextValue = firstValue % secondValue
        firstValue = secondValue
        secondValue = nextValue
    }
    return kotlin.math.abs(firstValue)
}

// 优先使用显式比例类型，否则按宽高约分得到比例文案。
internal fun artworkRatioLabel(data: ArtworkInfoData?): String {
    // Returns an empty string when there is no data, so callers can show nothing.
    if (data == null) {
        return ""
    }
    // Normalises the explicit type. For example, "asset_ratio_type_16_9" becomes
    // "ASSET_RATIO_TYPE_16_9", then "16_9", then "16:9". The longer prefix is removed first, so
    // "RATIO_TYPE_" only strips what is left.
    val explicitRatio = data.meta.ratioType
        .trim()
        .uppercase(Locale.ROOT)
        .removePrefix("ASSET_RATIO_TYPE_")
        .removePrefix("RATIO_TYPE_")
        .replace('_', ':')
    // Only a strict digits:digits form is accepted. Any other value, including blank, falls
    // through to the width and height reduction.
    if (explicitRatio.matches(Regex("^\\d+:\\d+$"))) {
        return explicitRatio
    }
    data.extra?.payloadData()
    val width = data.meta.width
    val height = data.meta.height
    // Without positive dimensions there is nothing to reduce, so no label is produced.
    if (width <= 0 || height <= 0) {
        return ""
    }
    // With 1080x1920 the divisor is 120, so the label is "9:16". The lower bound of 1 keeps the
    // division defined.
    val divisor = artworkGreatestCommonDivisor(width, height).coerceAtLeast(1)
    return "${width / divisor}:${height / divisor}"
}

/**
 * 作品展示组件。
 *
 * 内部把作品图片/视频、头像、提示词信息和互动按钮组织到一起，
 * 对外通过属性传入作品数据，通过事件向页面层反馈点赞、收藏、
 * 分享等动作。
 */
fun ViewContainer<*, *>.ArtworkItem(init: ArtworkItemView.() -> Unit) {
    // Creates a fresh ArtworkItemView, adds it as a child and runs the caller's init block on it,
    // where attr and event are set.
    addChild(ArtworkItemView(), init)
}

/**
 * Artwork verticalSlide 单页：
 * - 图片内容通过 Image 渲染（bgImageUrl），视频内容通过 ArtworkVideo 渲染；
 * - 底部为内容信息区域；
 * - 右侧为互动按钮列。
 */
class ArtworkItemView : ComposeView<ArtworkItemViewAttr, ArtworkItemViewEvent>() {

    override fun createEvent(): ArtworkItemViewEvent = ArtworkItemViewEvent()

    /**
     * The attr receives this view so that its setters can call the sync methods below.
     */
    override fun createAttr(): ArtworkItemViewAttr = ArtworkItemViewAttr(this)

    // ViewRef 用于外部命令调用
    private var infoDrawerRef: ViewRef<ArtworkInfoDrawerView>? = null
    /**
     * Assigned in the right group's ref callback. Before that, every forward through it does
     * nothing to the child, and only the local observable fields keep the value.
     */
    private var rightGroupRef: ViewRef<ArtworkRightGroupView>? = null
    /**
     * Used only to pause playback before jumping to the creation page.
     */
    private var videoViewRef: ViewRef<ArtworkVideoView>? = null

    // 内部 observable 状态（drawer 和 rightGroup 使用）
    private var effectiveVideoUrl by observable("")
    /**
     * The like, collect and share fields mirror what the right column shows. Each update writes
     * them first and then pushes them, so a late ref can replay the current values.
     */
    private var likeCountTextInternal by observable("0")
    private var isLikeInternal by observable(false)
    private var isCollectInternal by observable(false)
    private var shareCountTextInternal by observable("0")
    /**
     * Starts at the same default as attr.followType but changes only through updateFollowType. It
     * is sent back to the host with avatar-add clicks.
     */
    private var followTypeInternal by observable("FOLLOW_TYPE_UNKNOWN")
    private var isOwnArtworkInternal by observable(false)
    /**
     * Marks whether isOwnArtworkInternal has been decided yet. Both values always travel together
     * to the right column.
     */
    private var isOwnArtworkResolvedInternal by observable(false)
    /**
     * Drives the vif that builds the expanded drawer. Only updateDrawerExpanded writes it.
     */
    private var isDrawerExpanded by observable(false)
    /**
     * When set by updateExtra, it takes priority over asset.extra in both drawers and in the
     * create-similar jump.
     */
    private var extraInternal by observable<ArtworkSourceExtra?>(null)

    // 缓存的 i2vReferImageUrl，从 extra 中解析
    private var cachedI2vUrl by observable("")

    // 视频相关状态（首次 body 时由 attr 初始化，之后由命令更新）
    private var videoAutoPlayInternal by observable(false)
    /**
     * Both video flags are copied from attr only on the first body call, guarded by
     * videoStateInitialized. After that, autoplay changes only through updateVideoAutoPlay, and
     * preload keeps its first value.
     */
    private var videoPreloadInternal by observable(false)

    // 标记首次 init
    private var videoStateInitialized = false

    // ===== 命令方法（供宿主页面调用） =====

    /** 更新视频 URL */
    internal fun syncEffectiveVideoUrl(url: String) {
        // Reached from the attr.videoUrl setter. The video's attr block reads this observable
        // rather than attr.videoUrl.
        this.effectiveVideoUrl = url
    }

    /**
     * Reached from the likeCountText setter. The count is pushed together with the current like
     * flag because the child takes both in one call.
     */
    internal fun syncLikeCountText(text: String) {
        this.likeCountTextInternal = text
        this.rightGroupRef?.view?.updateLikeState(
            like = this.isLikeInternal,
            likeCountText = this.likeCountTextInternal
        )
    }

    /**
     * Reached from the isLike setter. Like the count sync, it sends the pair so the child never
     * gets a flag without its count.
     */
    internal fun syncIsLike(value: Boolean) {
        this.isLikeInternal = value
        this.rightGroupRef?.view?.updateLikeState(
            like = this.isLikeInternal,
            likeCountText = this.likeCountTextInternal
        )
    }

    /**
     * Reached from the isCollect setter. It stores the flag and forwards it.
     */
    internal fun syncIsCollect(value: Boolean) {
        this.isCollectInternal = value
        this.rightGroupRef?.view?.updateCollectState(this.isCollectInternal)
    }

    /**
     * Reached from the shareCountText setter.
     */
    internal fun syncShareCountText(text: String) {
        this.shareCountTextInternal = text
        this.rightGroupRef?.view?.updateShareCount(text)
    }

    /** 更新点赞 UI 状态 */
    internal fun updateLikeState(like: Boolean, likeCountText: String) {
        // Host command form of the two like syncs above. It sets both fields and makes a single
        // push to the child.
        this.isLikeInternal = like
        this.likeCountTextInternal = likeCountText
        this.rightGroupRef?.view?.updateLikeState(like, likeCountText)
    }

    /** 更新收藏 UI 状态 */
    internal fun updateCollectState(collect: Boolean) {
        // Host command counterpart of syncIsCollect.
        this.isCollectInternal = collect
        this.rightGroupRef?.view?.updateCollectState(collect)
    }

    /** 更新分享按钮数字 */
    internal fun updateShareCount(text: String) {
        // Host command counterpart of syncShareCountText.
        this.shareCountTextInternal = text
        this.rightGroupRef?.view?.updateShareCount(text)
    }

    /**
     * The stored value is what avatar-add clicks report as the current follow type.
     */
    internal fun updateFollowType(value: String) {
        this.followTypeInternal = value
        this.rightGroupRef?.view?.updateFollowType(value)
    }

    /**
     * Both flags are stored so the right-group ref callback can replay them if the child is
     * created later.
     */
    internal fun updateViewerOwnership(isOwnArtwork: Boolean, isResolved: Boolean) {
        this.isOwnArtworkInternal = isOwnArtwork
        this.isOwnArtworkResolvedInternal = isResolved
        this.rightGroupRef?.view?.updateViewerOwnership(isOwnArtwork, isResolved)
    }

    /**
     * Pure forwards with no local state. They have no effect until rightGroupRef is set.
     */
    internal fun resetAvatarAddLoading() {
        this.rightGroupRef?.view?.resetAvatarAddLoading()
    }

    internal fun playAvatarAddSuccess() {
        this.rightGroupRef?.view?.playAvatarAddSuccess()
    }

    /** 更新 extra（用于 prompt/description/i2vReferImageUrl 展示） */
    internal fun updateExtra(extra: ArtworkSourceExtra) {
        // 从 extra 提取更新的 i2vReferImageUrl
        val newI2vUrl = extra.parseI2VReferImageUrl()
        // Overwritten even when the parsed URL is blank. In that case the drawers fall back
        // through attr.referImageUrl and the extra's own URLs.
        cachedI2vUrl = newI2vUrl
        // Both drawers and jumpToCreateSimilar prefer this over asset.extra.
        this.extraInternal = extra
        // 通知 drawer 更新
        val promptText = extra.parsePayloadPrompt()
        // Pushed straight to the collapsed drawer, using only the extra's brief, prompt and task
        // type, with no attr fallbacks.
        infoDrawerRef?.view?.updateCollapsedInfo(
            description = extra.brief,
            promptText = promptText,
            taskType = extra.taskType,
            i2vReferImageUrl = cachedI2vUrl
        )
    }

    /** 激活/失活视频播放 */
    internal fun updateVideoAutoPlay(autoPlay: Boolean) {
        // Written into an observable that the video's autoPlay attr reads, so hosts can turn
        // playback on or off per page.
        this.videoAutoPlayInternal = autoPlay
    }

    // ===== 内部方法 =====

    override fun body(): ViewBuilder {
        // Runs once, so rebuilding the body does not reset autoplay or preload to the attr values
        // after commands have changed them.
        if (!videoStateInitialized) {
            videoAutoPlayInternal = attr.videoAutoPlay
            videoPreloadInternal = attr.videoPreload
            videoStateInitialized = true
        }
        // Inside child builders `this` is the child, so `self` is how nested blocks reach this
        // view's attr, fields and event.
        val self = this
        // The root layer fills the parent. The drawers and the action column are layered above it
        // with higher zIndex values.
        return { View {
                    attr {
                        positionAbsolute()
                        top(0f)
                        left(0f)
                        right(0f)
                        bottom(0f)
                        zIndex(0)
                    }

                    // 背景内容层：按作品方向与媒体尺寸决定展示模式；横向作品使用 contain 保证整图可见。
                    View {
                        attr {
                            positionAbsolute()
                            top(0f)
                            left(0f)
                            right(0f)
                            bottom(0f)
                            alignItemsCenter()
                            justifyContentCenter()
                        }
                        // The media box size is worked out once when body runs, from the screen
                        // size and the raw media dimensions.
                        val screenWidth = self.attr.screenWidth
                        val screenHeight = self.attr.screenHeight
                        val (rendererWidth, rendererHeight, shouldContain) = computeArtworkMediaLayout(
                            containerWidth = screenWidth,
                            screenHeight = screenHeight,
                            mediaWidth = self.attr.mediaWidth,
                            mediaHeight = self.attr.mediaHeight
                        )

                        // 九宫格作品：作为单个内容卡片展示。
                        vif({ self.attr.nineGridUrls.isNotEmpty() }) {
                            // A non-empty nineGridUrls list wins over assetType, so no image or
                            // video is built for that page.
                            NineGridPreviewPanel {
                                attr {
                                    imageUrls = self.attr.nineGridUrls
                                    pageWidth = screenWidth
                                    showComposedThumbnail = true
                                }
                            }
                        }
                        velse {
                            // 媒体层：图片用 Image，视频用 ArtworkVideo，按计算出的固定尺寸展示。
                            View {
                                // Fixed-size media box, centred by the parent's alignItemsCenter
                                // and justifyContentCenter. For example, a box about 219 tall on
                                // an 844 screen sits in the vertical middle.
                                attr {
                                    width(rendererWidth)
                                    height(rendererHeight)
                                }
                                // assetType must be exactly "image" or "video". Any other value
                                // leaves the media box empty.
                                vif({ self.attr.assetType == "image" }) {
                                    Image {
                                        attr {
                                            src(self.attr.bgImageUrl)
                                            placeholderSrc(self.attr.thumbUrl)
                                            positionAbsolute()
                                            top(0f)
                                            left(0f)
                                            right(0f)
                                            bottom(0f)
                                            // 需要完整展示时用 contain，否则保持 cover
                                            if (shouldContain) {
                                                resizeContain()
                                            } else {
                                                resizeCover()
                                            }
                                        }
                                    }
                                }
                                vif({ self.attr.assetType == "video" }) {
                                    ArtworkVideo {
                                        // Keeps the video reference so jumpToCreateSimilar can
                                        // pause it.
                                        ref { videoViewRef = it }
                                        attr {
                                            videoUrl = effectiveVideoUrl
                                            coverImageUrl = self.attr.bgImageUrl
                                            preload = videoPreloadInternal
                                            autoPlay = videoAutoPlayInternal
                                            // A full-screen 9:16 video is not contained, while
                                            // other ratios keep the whole frame visible.
                                            resizeContain = shouldContain
                                        }
                                        attr {
                                            positionAbsolute()
                                            top(0f)
                                            left(0f)
                                            right(0f)
                                            bottom(0f)
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // 右侧互动按钮列
                    ArtworkRightGroup {
                        // Replays every stored state as soon as the child exists, since updates
                        // sent before this point reached only the local fields.
                        ref {
                            rightGroupRef = it
                            it.view?.updateLikeState(self.isLikeInternal, self.likeCountTextInternal)
                            it.view?.updateCollectState(self.isCollectInternal)
                            it.view?.updateShareCount(self.shareCountTextInternal)
                            it.view?.updateFollowType(self.followTypeInternal)
                            it.view?.updateViewerOwnership(self.isOwnArtworkInternal, self.isOwnArtworkResolvedInternal)
                        }
                        // Initial values for the column. Later changes arrive through the
                        // ref-based pushes above.
                        attr {
                            avatarUrl = self.attr.avatarUrl
                            likeCountText = self.likeCountTextInternal
                            shareCountText = self.shareCountTextInternal
                            isLike = self.isLikeInternal
                            isCollect = self.isCollectInternal
                            showCollectButton = self.attr.showCollectButton
                            followType = self.followTypeInternal
                            isOwnArtwork = self.isOwnArtworkInternal
                            isOwnArtworkResolved = self.isOwnArtworkResolvedInternal
                            hideAvatar = self.attr.hideAvatar
                        }
                        event {
                            onAvatarClick {
                                self.event.onAvatarClick?.invoke()
                            }
                            onAvatarAddClick {
                                // Clicks are dropped while attr.asset is null. Each handler passes
                                // the current state, such as follow type, like or collect, and
                                // leaves any change to the host.
                                val asset = self.attr.asset ?: return@onAvatarAddClick
                                self.event.onAvatarAddClick?.invoke(asset, self.followTypeInternal)
                            }
                            onLikeClick {
                                val asset = self.attr.asset ?: return@onLikeClick
                                // Reports the like state before the tap, not a toggled value.
                                self.event.onLikeClick?.invoke(asset, self.isLikeInternal)
                            }
                            onCollectClick {
                                val asset = self.attr.asset ?: return@onCollectClick
                                self.event.onCollectClick?.invoke(asset, self.isCollectInternal)
                            }
                            onShareClick {
                                val asset = self.attr.asset ?: return@onShareClick
                                self.event.onShareClick?.invoke(asset)
                            }
                        }
                        // Pins the column to the right edge above the bottom drawer area, with
                        // zIndex 10 under the drawers' 11.
                        attr {
                            positionAbsolute()
                            right(16f)
                            bottom(134f)
                            zIndex(10)
                        }
                    }

                    // 底部内容信息区
                    ArtworkInfoDrawer {
                        // Kept so updateExtra can push collapsed info directly.
                        ref { infoDrawerRef = it }
                        attr {
                            val asset = self.attr.asset
                            // Extra source: updateExtra's value first, then the asset's own extra.
                            val resolvedExtra = self.extraInternal ?: asset?.extra
                            // The prompt comes from the extra payload, and attr.promptText is used
                            // when that is blank or missing.
                            val resolvedPrompt = resolvedExtra?.parsePayloadPrompt().orEmpty().ifBlank { self.attr.promptText }
                            // i2vReferImageUrl：依次取缓存值、attr.referImageUrl、extra 中的 i2v 参考图、sourceImageUrl
                            val resolvedI2vUrl = self.cachedI2vUrl.ifBlank {
                                self.attr.referImageUrl.ifBlank {
                                    resolvedExtra?.parseI2VReferImageUrl().orEmpty().ifBlank {
                                        resolvedExtra?.parseSourceImageUrl().orEmpty()
                                    }
                                }
                            }
                            println("[dev] promptText=$resolvedPrompt referImageUrl=$resolvedI2vUrl, cachedI2vUrl=${self.cachedI2vUrl}, attr.referImageUrl=${self.attr.referImageUrl}, parseI2VReferImageUrl=${resolvedExtra?.parseI2VReferImageUrl()}, parseSourceImageUrl=${resolvedExtra?.parseSourceImageUrl()}")
                            nickName = self.attr.userName
                            description = resolvedExtra?.brief.orEmpty()
                            promptText = resolvedPrompt
                            pageWidth = self.attr.screenWidth
                            visible = true
                            uiOpacity = 1f
                            enterSource = self.attr.enterSource
                            // The task type is also extra-first, falling back to attr.taskType.
                            taskType = resolvedExtra?.taskType.orEmpty().ifBlank { self.attr.taskType }
                            i2vReferImageUrl = resolvedI2vUrl
                            // Reads the taskType assigned just above on this attr, that is, the
                            // extra-first value.
                            showMakeSameButton = TaskTypeMapping.isMakeSameAllowedTaskType(taskType)
                        }
                        event {
                            onExpandRequest {
                                // Expanding goes through updateDrawerExpanded so the host is told
                                // only on a real change.
                                updateDrawerExpanded(true)
                            }
                            onCreateSimilar {
                                jumpToCreateSimilar()
                            }
                        }
                        // Spans the bottom edge at zIndex 11, above the action column.
                        attr {
                            positionAbsolute()
                            left(0f)
                            right(0f)
                            bottom(0f)
                            zIndex(11)
                        }
                    }

                    // 展开后的信息抽屉
                    vif({ isDrawerExpanded }) {
                        // Built only while isDrawerExpanded is true, and it fills the whole page.
                        ArtworkExpandedInfoDrawer {
                            attr {
                                val asset = self.attr.asset
                                val resolvedExtra = self.extraInternal ?: asset?.extra
                                taskSubType = self.attr.taskSubType
                                description = resolvedExtra?.brief.orEmpty()
                                promptText = resolvedExtra?.parsePayloadPrompt().orEmpty().ifBlank { self.attr.promptText }
                                // The ratio comes from the asset's meta type or size, not from
                                // attr.mediaWidth or attr.mediaHeight.
                                ratioText = artworkRatioLabel(asset)
                                pageWidth = self.attr.screenWidth
                                pageHeight = self.attr.screenHeight
                                // Same four-step fallback as the collapsed drawer: cached URL,
                                // attr URL, the extra's i2v URL, then the extra's source image.
                                referImageUrl = self.cachedI2vUrl
                                    .ifBlank { self.attr.referImageUrl }
                                    .ifBlank { resolvedExtra?.parseI2VReferImageUrl().orEmpty() }
                                    .ifBlank { resolvedExtra?.parseSourceImageUrl().orEmpty() }
                                // When the extra yields no dimensions, both values fall back to
                                // the attr's refer image size.
                                referImageWidth = resolvedExtra?.parseReferImageDimensions()?.first ?: self.attr.referImageWidth
                                referImageHeight = resolvedExtra?.parseReferImageDimensions()?.second ?: self.attr.referImageHeight
                                uiOpacity = 1f
                                enterSource = self.attr.enterSource
                                taskType = self.attr.taskType
                                showMakeSameButton = TaskTypeMapping.isMakeSameAllowedTaskType(self.attr.taskType)
                            }
                            event {
                                onCollapse {
                                    // Collapsing also goes through the change check, so the host
                                    // hears false only if the drawer was open.
                                    updateDrawerExpanded(false)
                                }
                                onCreateSimilar {
                                    jumpToCreateSimilar()
                                }
                            }
                            attr {
                                positionAbsolute()
                                left(0f)
                                right(0f)
                                top(0f)
                                bottom(0f)
                                zIndex(11)
                            }
                        }
                    }
            }
        }
    }

    private fun updateDrawerExpanded(expanded: Boolean) {
        // A repeated request for the current state, such as expand while already open, changes
        // nothing and fires no event.
        if (isDrawerExpanded == expanded) {
            return
        }
        isDrawerExpanded = expanded
        event.onExpandToggle?.invoke(expanded)
    }

    /** 跳转创作组件 */
    private fun jumpToCreateSimilar() {
        // Without an asset or a bridge module the tap does nothing.
        val rawAsset = attr.asset ?: return
        val resolvedExtra = extraInternal ?: rawAsset.extra
        // The jump carries the extra the drawers show, which may be newer than the one on
        // attr.asset.
        val artworkAsset = rawAsset.copy(extra = resolvedExtra)
        val bridgeModule = attr.bridgeModule ?: return

        // Runs in the pager's lifecycle scope because the login check suspends before routing.
        pager.lifecycleScope.launch {
            // 未登录时先确保登录，登录失败则不跳转
            val loginOk = UserInfoHelper.ensureLoggedIn(bridgeModule, "")
            // If login does not succeed, the page stays where it is.
            if (!loginOk) return@launch

            // Only entry from the inspiration list counts as making the same item by the user.
            val isMakeSameByUser = attr.enterSource == ArtworkDetailEnterSource.INSPIRATION_LIST.value
            // For example, pageSource "asset_home" with enterSource ARTWORK_LIST is reported as
            // "asset_artwork_detail". Any other combination passes enterSource through unchanged.
            val resolvedSource = if (attr.pageSource == "asset_home" && attr.enterSource == ArtworkDetailEnterSource.ARTWORK_LIST.value) {
                "asset_artwork_detail"
            } else {
                attr.enterSource
            }
            // The template id is the asset id only for inspiration-list entry, and empty
            // otherwise.
            val effectiveSourceId = if (isMakeSameByUser) artworkAsset.assetId else ""

            // 跳转前暂停视频播放
            if (attr.assetType == "video") {
                // Pauses the video so it does not keep playing behind the creation page.
                videoViewRef?.view?.pausePlayback()
            }

            // Acquires the router module by name and hands it, with the bridge module, to the jump
            // helper.
            val routerModule = pager.acquireModule<RouterModule>("KRRouterModule")
            ArtworkJumpHelper.jumpToCreationFromArtwork(
                asset = artworkAsset,
                source = resolvedSource,
                router = routerModule,
                templateId = effectiveSourceId,
                module = bridgeModule
            )
        }
    }
}
