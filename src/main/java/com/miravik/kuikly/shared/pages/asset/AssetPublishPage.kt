/*
 * Implements the screen where a user adds a short description to one generated image or video
 * asset and publishes it as shared. On creation the page decodes its route parameters into the
 * asset model, the starting description and a reference image. body() then renders a media preview
 * fitted into a 4:3 box, an editable description with a live character counter, an info card and a
 * bottom publish button. Pressing the button runs submitPublish, which checks login, calls the
 * repository, and on success posts an in-app navigation notification and a bridge event, while the
 * isSubmitting observable locks input and shows a loading overlay.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.api.createApiClient
import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.components.inspiration.inspirationDetail.InspirationVideo
import com.miravik.kuikly.shared.model.AssetHomeMediaTab
import com.miravik.kuikly.shared.model.AssetHomeTopTab
import com.miravik.kuikly.shared.model.AssetItemStatus
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.miravik.kuikly.shared.model.AssetPublishPageData
import com.miravik.kuikly.shared.repository.AssetDomainRepository
import com.miravik.kuikly.shared.utils.UserInfoHelper
import com.miravik.kuikly.shared.utils.bridgeActionStatus
import com.miravik.kuikly.shared.utils.buildAssetHomeNavigatePayload
import com.miravik.kuikly.shared.utils.countCharacters
import com.miravik.kuikly.shared.utils.resolveAssetDisplaySource
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.NotifyModule
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.ActivityIndicator
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.LengthLimitType
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextArea
import com.tencent.kuikly.core.views.TextAreaView
import com.tencent.kuikly.core.views.View
import kotlin.math.abs
import kotlinx.serialization.json.Json

/**
 * Observable fields re-render the views that read them when assigned; plain fields such as
 * briefValue, publishInFlight and publishItem change silently and are only picked up by later
 * reads or renders.
 */
internal class AssetPublishPage : BasePager() {
    /**
     * Lenient decoder for the route parameters and the embedded item JSON, so extra keys sent by
     * the caller do not make decoding fail.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    private val repository by lazy { AssetDomainRepository(createApiClient()) }
    /**
     * Native modules are fetched lazily by their registered names, so they are only acquired after
     * the pager exists and on first use.
     */
    private val bridge by lazy { acquireModule("HRBridgeModule") as BridgeModule }
    private val router by lazy { acquireModule("KRRouterModule") as RouterModule }
    private val notify by lazy { acquireModule("KRNotifyModule") as NotifyModule }

    private var source by observable("asset_preview")
    private var initialBrief by observable("")
    private var referImageUrl by observable("")
    /**
     * Holds the live text typed in the description box; kept non-observable so each keystroke only
     * updates the counter through briefLength and does not rebind the text area's own text
     * attribute.
     */
    private var briefValue=""
    private var briefLength by observable(0)
    private var isSubmitting by observable(false)
    /**
     * Set before the async login check, while isSubmitting is only set after login succeeds, so a
     * second tap during the login wait is still rejected.
     */
    private var publishInFlight = false
    /**
     * Placeholder with an empty assetId, so if the item JSON cannot be decoded canSubmit stays
     * false and the button is shown disabled.
     */
    private var publishItem = AssetItemUiModel("", "", "image", AssetItemStatus.SUCCESS)
    private var briefInputRef: ViewRef<TextAreaView>? = null

    override fun created() {
        super.created()
        initFromPageData()
    }

    /**
     * Decoding happens once in created(), before body() first reads these fields.
     */
    private fun initFromPageData() {
        // A malformed or missing parameter object falls back to a default AssetPublishPageData
        // instead of throwing, leaving the page in its empty state.
        val data = runCatching {
            json.decodeFromString(AssetPublishPageData.serializer(), pager.pageData.params.toString())
        }.getOrDefault(
            AssetPublishPageData()
        )
        source = data.source
        publishItem = runCatching {
            json.decodeFromString(AssetItemUiModel.serializer(), data.itemJson)
        }.onFailure {
            publishDebugLog("decode itemJson failed: ${it.message}")
        }.getOrElse { publishItem }
        // The description already stored on the item wins; the caller-supplied initialBrief is
        // only used when the item's brief is blank.
        briefValue = publishItem.brief.ifBlank { data.initialBrief }
        initialBrief = briefValue
        // The reverse priority to the description: the reference image passed in the page data
        // wins, and the item's own referImageUrl is the fallback.
        referImageUrl = data.referImageUrl.ifBlank { publishItem.referImageUrl }
        briefLength = briefValue.countCharacters()
        publishDebugLog(
            "initFromPageData source=$source assetId=${publishItem.assetId.orEmpty()} taskId=${publishItem.taskId} subTaskId=${publishItem.subTaskId.orEmpty()} briefLength=$briefLength hasReferImage=${referImageUrl.isNotBlank()}",
        )
    }

    private fun onBack() {
        // Back taps are ignored while a publish request is running, so the page cannot close under
        // the pending call.
        if (isSubmitting) return
        router.closePage()
    }

    private fun handleBriefChanged(briefValue: String) {
        this.briefValue = briefValue
        briefLength = briefValue.countCharacters()
    }

    /**
     * Page width minus the 16 side padding on each edge, floored at 160; for a 375-wide page this
     * gives 343, and the height below becomes 343 × 3 / 4 = 257.25.
     */
    private fun mediaContainerWidth(): Float {
        return (pager.pageData.pageViewWidth - 32f).coerceAtLeast(160f)
    }

    private fun mediaContainerHeight(): Float {
        return mediaContainerWidth() * 3f / 4f
    }

    private fun mediaSource(): String = resolveAssetDisplaySource(publishItem)
    private fun hasPlayableVideo(): Boolean = publishItem.type == "video" && publishItem.mediaUrl.isNotBlank()
    private fun generationTypeText(): String = if (publishItem.type == "video") "视频生成" else "图片生成"
    /**
     * Reduces the asset size to its simplest ratio, e.g. 1920×1080 → gcd 120 → "16:9"; missing or
     * non-positive sizes yield an empty string, which hides the ratio block in body().
     */
    private fun ratioText(): String {
        val width = publishItem.width
        val height = publishItem.height
        if (width <= 0 || height <= 0) return ""
        val divisor = gcd(abs(width), abs(height)).coerceAtLeast(1)
        return "${width / divisor}:${height / divisor}"
    }
    private fun promptText(): String = publishItem.prompt.ifBlank { "暂无提示词" }
    private fun popupCoverImageUrl(): String = publishItem.thumbnailUrl.ifBlank { publishItem.mediaUrl }

    /**
     * Requires a non-blank assetId, since the repository call is keyed on it, and no publish
     * already running.
     */
    private fun canSubmit(): Boolean = !isSubmitting && publishItem.assetId.isNullOrBlank().not()

    /**
     * Both guards are needed: isSubmitting covers the request itself and publishInFlight covers
     * the earlier login wait.
     */
    private fun submitPublish() {
        if (isSubmitting || publishInFlight) return
        if (!canSubmit()) {
            bridge.toast("当前资源暂不可发布")
            return
        }
        publishInFlight = true
        lifecycleScope.launch {
            // Suspends until login is confirmed; on failure the guard flag is released so the user
            // can tap again.
            val canContinue = UserInfoHelper.ensureLoggedIn(
                module = bridge,
                failedFallback = "服务器连接失败，请稍后重试",
            )
            if (!canContinue) {
                publishInFlight = false
                return@launch
            }
            // Syncs the bound text attribute with what the user typed, so the re-render triggered
            // by isSubmitting (which toggles editable) shows the current text and not the value
            // loaded at start.
            initialBrief = briefValue
            isSubmitting = true
            try {
                val body = repository.updateAssetPublishState(
                    assetId = publishItem.assetId.orEmpty(),
                    brief = briefValue,
                    isShare = true,
                )
                // A non-zero code is a server-side rejection: the server message is toasted if
                // present, and returning here still runs the finally block that clears both flags.
                if (body.code != 0) {
                    bridge.toast(body.message.ifBlank { "发布失败，请稍后重试" })
                    return@launch
                } else {
                    // Local copy is updated to match the published state before building the
                    // outgoing payloads.
                    publishItem = publishItem.copy(
                        brief = briefValue,
                        isShare = 1,
                    )

                    val payloadTitle = popupCoverImageUrl()
                    val payloadDesc = publishItem.prompt.ifBlank { "我在腾讯妙思给你分享了一个创意" }
                    // Posts an in-app notification carrying the published assetId, the target tabs
                    // and the success-popup content; the popup cover is the thumbnail, or the
                    // media URL when no thumbnail exists.
                    notify.postNotify(
                        "miravik_asset_home_navigate",
                        buildAssetHomeNavigatePayload(
                            action = "published",
                            assetId = publishItem.assetId.orEmpty(),
                            topTab = AssetHomeTopTab.WORKS.key,
                            mediaTab = AssetHomeMediaTab.ALL.key,
                            showPublishSuccessPopup = true,
                            popupCoverImageUrl = payloadTitle,
                            popupSubtitle = "快把创意分享给你的好友吧！",
                            popupShareDescription = payloadDesc,
                        ),
                    )
                    // Also reports the change through the native bridge with the asset, task ids
                    // and page source; a result other than "success" is only logged and does not
                    // change what the user sees.
                    val result = bridge.sendAssetChanged(
                        action = "published",
                        assetId = publishItem.assetId.orEmpty(),
                        taskId = publishItem.taskId,
                        subTaskId = publishItem.subTaskId,
                        source = source,
                        popupCoverImageUrl = payloadTitle,
                        popupSubtitle = "快把创意分享给你的好友吧！",
                        popupShareDescription = payloadDesc,
                    )
                    if (bridgeActionStatus(result) != "success") {
                        publishDebugLog("sendAssetChanged unexpected result=$result")
                    }
                }
            } catch (throwable: Throwable) {
                publishDebugLog("submitPublish exception: ${throwable.message}")
                bridge.toast("发布失败，请稍后重试")
            } finally {
                // Always clears both guards, whether the call succeeded, was rejected or threw.
                isSubmitting = false
                publishInFlight = false
            }
        }
    }

    /**
     * Fits the asset inside the container while keeping its aspect ratio. With a 343×257.25 box
     * and a 1080×1920 video (ratio 0.5625), 343 / 0.5625 ≈ 609.8 exceeds the height, so the width
     * becomes 257.25 × 0.5625 ≈ 144.7. Without known dimensions the full width is used.
     */
    private fun renderedMediaWidth(): Float {
        val containerWidth = mediaContainerWidth()
        val containerHeight = mediaContainerHeight()
        val width = publishItem.width
        val height = publishItem.height
        if (width <= 0 || height <= 0) return containerWidth
        val ratio = width.toFloat() / height.toFloat()
        return if ((containerWidth / ratio) > containerHeight) {
            containerHeight * ratio
        } else {
            containerWidth
        }
    }

    /**
     * Companion to renderedMediaWidth using the same fit rule: a 1920×1080 image (ratio ≈1.778) in
     * a 343×257.25 box gets 343 / 1.778 ≈ 192.9, and a portrait item is capped at the full 257.25.
     */
    private fun renderedMediaHeight(): Float {
        val containerWidth = mediaContainerWidth()
        val containerHeight = mediaContainerHeight()
        val width = publishItem.width
        val height = publishItem.height
        if (width <= 0 || height <= 0) return containerHeight
        val ratio = width.toFloat() / height.toFloat()
        val fittedHeight = containerWidth / ratio
        return if (fittedHeight > containerHeight) containerHeight else fittedHeight
    }

    override fun body(): ViewBuilder {
        val pageData = pager.pageData
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(Color(0xFF111111))
                }

                // Spacer matching the status bar height, so the top bar starts below it.
                View {
                    attr {
                        height(pageData.statusBarHeight)
                    }
                }

                AssetPublishTopBar("发布作品") {
                    onBack()
                }

                Scroller {
                    attr {
                        flex(1f)
                        showScrollerIndicator(false)
                    }
                    View {
                        attr {
                            width(pageData.pageViewWidth)
                            padding(
                                top = 8f,
                                left = 16f,
                                right = 16f,
                                bottom = 24f,
                            )
                        }

                        View {
                            attr {
                                width(mediaContainerWidth())
                                height(mediaContainerHeight())
                                backgroundColor(Color.TRANSPARENT_WHITE)
                                alignItemsCenter()
                                justifyContentCenter()
                                overflow(true)
                            }

                            // A video with a URL takes precedence over the still image, and the
                            // display source then only serves as its cover; the text placeholder
                            // appears only when neither is available.
                            if (hasPlayableVideo()) {
                                // The wrapper takes the fitted size so the absolutely positioned
                                // video fills exactly the letterboxed area and the corner radius
                                // clips it.
                                View {
                                    attr {
                                        width(renderedMediaWidth())
                                        height(renderedMediaHeight())
                                        borderRadius(4f)
                                        overflow(true)
                                    }
                                    InspirationVideo {
                                        attr {
                                            positionAbsolute()
                                            top(0f)
                                            left(0f)
                                            right(0f)
                                            bottom(0f)
                                            preload = true
                                            autoPlay = true
                                            loopPlayback = true
                                            videoUrl = publishItem.mediaUrl
                                            coverImageUrl = mediaSource()
                                            resizeContain = true
                                        }
                                    }
                                }
                            } else if (mediaSource().isNotBlank()) {
                                View {
                                    attr {
                                        width(renderedMediaWidth())
                                        height(renderedMediaHeight())
                                        borderRadius(4f)
                                        overflow(true)
                                    }
                                    Image {
                                        attr {
                                            width(renderedMediaWidth())
                                            height(renderedMediaHeight())
                                            src(mediaSource())
                                            resizeContain()
                                        }
                                    }
                                }
                            } else {
                                Text {
                                    attr {
                                        text("暂无预览")
                                        fontSize(14f)
                                        lineHeight(20f)
                                        color(Color(255, 255, 255, 0.52f))
                                    }
                                }
                            }
                        }

                        View {
                            attr {
                                marginTop(16f)
                                minHeight(160f)
                                padding(16f, 16f, 36f, 16f)
                                borderRadius(8f)
                                backgroundColor(Color(0xFF252525))
                            }

                            TextArea {
                                attr {
                                    // Width of the media box minus the card's 16 horizontal
                                    // padding on each side, so the input lines up with the preview
                                    // above it.
                                    width(mediaContainerWidth() - 32f)
                                    height(108f)
                                    text(initialBrief)
                                    // The 500 limit matches the denominator shown in the counter
                                    // below.
                                    maxTextLength(500, LengthLimitType.CHARACTER)
                                    with("lineBreakMode", "wordWrapping")
                                    placeholder("请输入作品简介")
                                    placeholderColor(Color(255, 255, 255, 0.3f))
                                    returnKeyTypeDone()
                                    color(Color(0xEBFFFFFF))
                                    fontSize(15f)
                                    lineHeight(21.75f)
                                    editable(!isSubmitting)
                                    backgroundColor(Color(0, 0, 0, 0f))
                                }
                                // The reference is kept so the return key can blur the input and
                                // dismiss the keyboard.
                                ref {
                                    briefInputRef = it
                                }
                                event {
                                    textDidChange(true) {
                                        handleBriefChanged(it.text)
                                    }
                                    inputReturn {
                                        briefInputRef?.view?.blur()
                                    }
                                }
                            }

                            // Counter is pinned to the card's bottom-right corner over the card's
                            // padding instead of taking space in the layout flow.
                            View {
                                attr {
                                    positionAbsolute()
                                    left(16f)
                                    right(16f)
                                    bottom(12f)
                                    alignItemsFlexEnd()
                                }

                                Text {
                                    attr {
                                        text("$briefLength/500")
                                        fontSize(13f)
                                        lineHeight(18.2f)
                                        color(Color(0xFFFFFF, 0.3f))
                                    }
                                }
                            }
                        }

                        View {
                            attr {
                                marginTop(16f)
                                padding(16f)
                                borderRadius(12f)
                                backgroundColor(Color(0xFF252525))
                            }

                            View {
                                attr {
                                    flex(1f)
                                    flexDirectionRow()
                                    justifyContentFlexStart()
                                    alignItemsCenter()
                                    minWidth(0f)
                                }

                                // Unlike the plain if checks in this tree, vif re-evaluates its
                                // closure, so the thumbnail appears or disappears when the
                                // observable referImageUrl changes.
                                vif({ referImageUrl.isNotBlank() }) {
                                    View {
                                        attr {
                                            width(16f)
                                            height(16f)
                                            minWidth(16f)
                                            minHeight(16f)
                                            marginRight(6f)
                                            positionRelative()
                                            borderRadius(4f)
                                            overflow(true)
                                            backgroundColor(Color(255, 255, 255, 0.08f))
                                        }

                                        Image {
                                            attr {
                                                positionAbsolute()
                                                top(0f)
                                                left(0f)
                                                right(0f)
                                                bottom(0f)
                                                src(referImageUrl)
                                                resizeCover()
                                            }
                                        }
                                    }
                                }
                                Text {
                                    attr {
                                        minWidth(0f)
                                        // The gap after the type label is only added when a
                                        // divider and ratio follow it.
                                        if (ratioText().isNotBlank()) {
                                            marginRight(8f)
                                        }
                                        text(generationTypeText())
                                        fontSize(12f)
                                        lineHeight(18f)
                                        color(Color(0xFFFFFF, 0.6f))
                                    }
                                }

                                if (ratioText().isNotBlank()) {
                                    View {
                                        attr {
                                            width(1f)
                                            height(12f)
                                            marginRight(8f)
                                            backgroundColor(Color(0xFFFFFF, 0.1f))
                                        }
                                    }
                                    Text {
                                        attr {
                                            minWidth(0f)
                                            text("比例 ${ratioText()}")
                                            fontSize(12f)
                                            lineHeight(18f)
                                            color(Color(0xFFFFFF, 0.6f))
                                        }
                                    }
                                }


                            }

                            Text {
                                attr {
                                    marginTop(12f)
                                    text(promptText())
                                    fontSize(15f)
                                    lineHeight(22f)
                                    color(Color(0xEBFFFFFF))
                                }
                            }
                        }
                    }
                }

                View {
                    attr {
                        // The bottom padding adds the safe-area inset so the button stays above
                        // the home indicator.
                        padding(top = 8f, left = 16f, right = 16f, bottom = pageData.safeAreaInsets.bottom + 16f)
                        backgroundColor(Color(0xFF111111))
                    }

                    View {
                        attr {
                            height(44f)
                            borderRadius(12f)
                            // The dimmed color reflects canSubmit at render time; the click
                            // handler checks it again because publishItem is not observable.
                            backgroundColor(if (canSubmit()) Color.WHITE else Color.WHITE.opacity(0.45f))
                            alignItemsCenter()
                            justifyContentCenter()
                        }
                        event {
                            click {
                                if (canSubmit()) {
                                    submitPublish()
                                }
                            }
                        }

                        Text {
                            attr {
                                text("发布作品")
                                fontSize(15f)
                                lineHeight(21f)
                                fontWeightMedium()
                                color(Color(0xFF111111))
                            }
                        }
                    }
                }

                // The overlay is added only while isSubmitting is true and removed when the
                // finally block clears it.
                vif({ isSubmitting }) {
                    AssetPublishLoadingOverlay()
                }
            }
        }
    }
}

/**
 * Writes to standard output with a fixed tag; used for the decode, submit and bridge diagnostics
 * above.
 */
internal fun publishDebugLog(message: String) {
    println("[AssetPublishPage] $message")
}

/**
 * Euclid's algorithm by repeated remainders: 1920,1080 → 1080,840 → 840,240 → 240,120 → 120,0,
 * giving 120. It returns a when b is 0 and 0 for (0, 0), which is why ratioText floors the divisor
 * at 1.
 */
internal fun gcd(a: Int, b: Int): Int {
    var x = a
    var y = b
    while (y != 0) {
        val temp = x % y
        x = y
        y = temp
    }
    return x
}

/**
 * Header row with a 32-wide tappable back icon, a centered title that takes the remaining width,
 * and a matching 32-wide spacer; the caller supplies the back action.
 */
internal fun ViewContainer<*, *>.AssetPublishTopBar(
    title: String,
    onBack: () -> Unit
) {
    View {
        attr {
            height(48f)
            padding(left = 16f, right = 16f)
            flexDirectionRow()
            alignItemsCenter()
        }

        View {
            attr {
                width(32f)
                height(32f)
                alignItemsCenter()
                justifyContentCenter()
            }
            event {
                click { onBack() }
            }
            Image {
                attr {
                    width(24f)
                    height(24f)
                    src(ImageUri.commonAssets("asset_preview_back.png"))
                    resizeContain()
                }
            }
        }

        View {
            attr {
                flex(1f)
                alignItemsCenter()
                justifyContentCenter()
            }
            Text {
                attr {
                    text(title)
                    fontSize(17f)
                    lineHeight(24f)
                    fontWeightMedium()
                    color(Color(0xebffffffL))
                    textAlignCenter()
                }
            }
        }

        // Spacer balancing the back button so the title stays centered
        View {
            attr {
                width(32f)
                height(32f)
            }
        }
    }
}

/**
 * Full-screen dimming layer drawn above the page (zIndex 40) with a centered 92×92 box holding a
 * spinner and a publishing label.
 */
internal fun ViewContainer<*, *>.AssetPublishLoadingOverlay() {
    View {
        attr {
            positionAbsolute()
            top(0f)
            left(0f)
            right(0f)
            bottom(0f)
            zIndex(40)
            backgroundColor(Color(0xff111111L, 0.42f))
            alignItemsCenter()
            justifyContentCenter()
        }
        // Swallow taps so the page underneath can't be touched while publishing
        event {
            click { }
        }

        View {
            attr {
                width(92f)
                height(92f)
                borderRadius(16f)
                backgroundColor(Color(0xe61c1c1cL))
                alignItemsCenter()
                justifyContentCenter()
            }

            ActivityIndicator {
                attr {
                    isGrayStyle(false)
                }
            }

            Text {
                attr {
                    marginTop(12f)
                    text("发布中...")
                    fontSize(13f)
                    lineHeight(18f)
                    color(Color.WHITE.opacity(0.88f))
                    textAlignCenter()
                }
            }
        }
    }
}
