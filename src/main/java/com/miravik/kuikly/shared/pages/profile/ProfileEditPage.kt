/*
 * A Kotlin UI page for editing a user's profile, built with Kuikly, that shows avatar, background,
 * nickname and bio rows, each opening another routed page. On creation, ProfileEditPage registers
 * a notification listener, seeds currentUserInfo from the route params, and launches a coroutine
 * that merges in the result of UserInfoHelper. Later "miravik_profile_info_updated" notifications
 * for the same user are merged on the next timer tick. Every reassignment of currentUserInfo makes
 * the vbind block in body() rebuild the two cards. The top-level ViewContainer extensions hold no
 * state: they get display values and click callbacks from the page.
 */
package com.miravik.kuikly.shared.pages.profile

import com.miravik.kuikly.shared.api.createApiClient
import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.model.AssetUserInfoUiModel
import com.miravik.kuikly.shared.utils.mergeProfileInfoUpdate
import com.miravik.kuikly.shared.utils.parseProfileInfoUpdatedPayload
import com.miravik.kuikly.shared.utils.shouldHandleProfileInfoUpdate
import com.miravik.kuikly.shared.utils.UserInfoHelper
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.module.NotifyModule
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.View
import kotlinx.serialization.json.Json
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text

/**
 * Profile edit screen. It starts from route params, refreshes through UserInfoHelper and merges in
 * "miravik_profile_info_updated" notifications for the shown user.
 */
class ProfileEditPage : BasePager() {
    /**
     * The lazy delegates here and below create the client and acquire each module on first use
     * rather than at construction.
     */
    private val apiClient by lazy { createApiClient() }
    /**
     * This module is only passed to UserInfoHelper.getUserInfo; the string must match the name the
     * module is registered under.
     */
    private val bridge by lazy { acquireModule<BridgeModule>("HRBridgeModule") }
    private val notify by lazy { acquireModule<NotifyModule>(NotifyModule.MODULE_NAME) }
    private val router by lazy { acquireModule<RouterModule>(RouterModule.MODULE_NAME) }
    /**
     * ignoreUnknownKeys lets route params that carry extra keys still decode into
     * AssetUserInfoUiModel instead of throwing.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * This holds the handle returned by addNotify, with null meaning no listener is registered; it
     * guards against double registration and is needed for removal.
     */
    private var profileInfoNotifyRef: String? = null
    /**
     * Reassigning this property, not mutating it, is what triggers the vbind rebuild in body().
     * Mode NONE adds no synchronization, and the notify handler defers its write with setTimeout
     * rather than assigning from the callback.
     */
    private var currentUserInfo by observable(ObservableThreadSafetyMode.NONE, AssetUserInfoUiModel())

    /**
     * Order matters: the listener is registered first so an update arriving during loading is
     * still merged, and params are applied before loadUserInfo because that call passes
     * currentUserInfo to UserInfoHelper.
     */
    override fun created() {
        super.created()
        registerProfileInfoNotifyIfNeeded()
        initFromPageData()
        lifecycleScope.launch {
            loadUserInfo()
        }
    }

    override fun pageDidAppear() {
        super.pageDidAppear()
    }

    /**
     * Removing the listener here keeps the notify callback from firing into a destroyed page.
     */
    override fun pageWillDestroy() {
        super.pageWillDestroy()
        unregisterProfileInfoNotify()
    }

    /**
     * Safe to call repeatedly: a second call while a handle is stored returns without adding
     * another listener.
     */
    private fun registerProfileInfoNotifyIfNeeded() {
        if (profileInfoNotifyRef != null) {
            return
        }
        // The handler parses the payload, drops updates that shouldHandleProfileInfoUpdate rejects
        // for the shown user, and merges the rest.
        profileInfoNotifyRef = notify.addNotify("miravik_profile_info_updated") { payload: JSONObject ->
            val updatedUser = parseProfileInfoUpdatedPayload(payload)
            // This is read when the notification arrives, so it reflects the route params or the
            // last completed load.
            val currentUserId = currentUserInfo.userId
            if (!shouldHandleProfileInfoUpdate(currentUserId, updatedUser.userId)) {
                return@addNotify
            }
            // Apply the update on the pager's next timer tick
            setTimeout(pagerId, 0) {
                // The merge reads currentUserInfo when the timer fires, not when the notification
                // arrived, so a load that finished in between is kept as the base.
                currentUserInfo = mergeProfileInfoUpdate(currentUserInfo, updatedUser)
            }
        }
    }

    /**
     * The handle is cleared even when nothing was registered, leaving the page ready for
     * registerProfileInfoNotifyIfNeeded to run again.
     */
    private fun unregisterProfileInfoNotify() {
        val ref = profileInfoNotifyRef
        if (ref != null) {
            notify.removeNotify("miravik_profile_info_updated", ref)
        }
        profileInfoNotifyRef = null
    }

    /**
     * Missing params and params that fail to decode both fall back to an empty
     * AssetUserInfoUiModel. For example, a null params object never reaches decodeFromString and
     * yields the default model.
     */
    private fun initFromPageData() {
        val paramsJson = pager.pageData.params?.toString()
        val initialData = paramsJson?.let {
            runCatching {
                json.decodeFromString<AssetUserInfoUiModel>(it)
            }.getOrDefault(AssetUserInfoUiModel())
        } ?: AssetUserInfoUiModel()
        currentUserInfo = initialData
    }

    /**
     * Runs inside lifecycleScope from created(). The helper's result is merged into the current
     * model rather than replacing it, so whatever mergeProfileInfoUpdate keeps from the params
     * survives.
     */
    private suspend fun loadUserInfo() {
        val nextUserInfo = UserInfoHelper.getUserInfo(bridge, currentUserInfo)
        println("[ProfileEditPage] loadUserInfo: $nextUserInfo")
        currentUserInfo = mergeProfileInfoUpdate(currentUserInfo, nextUserInfo)
    }

    /**
     * Blank avatars, including whitespace-only ones such as "  ", resolve to the fixed default
     * image URL, so the avatar Image and the avatar preview always get a non-empty source.
     */
    private fun getResolvedAvatarSource(): String {
        return currentUserInfo.avatar.ifBlank { "https://static.example/images/default-avatar.jpg?max_age=31536000" }
    }

    private fun onBack() {
        router.closePage()
    }

    /**
     * Only "background" sends the trimmed background, which may be empty. Any other mode sends the
     * resolved avatar. Both travel under the "avatarUrl" key, with previewMode telling the target
     * page which one it is.
     */
    private fun openPreviewPage(previewMode: String) {
        val previewSource = if (previewMode == "background") {
            currentUserInfo.background.trim()
        } else {
            getResolvedAvatarSource()
        }
        val params = JSONObject().apply {
            put("userId", currentUserInfo.userId)
            put("avatarUrl", previewSource)
            put("previewMode", previewMode)
        }
        router.openPage("avatar_preview", params)
    }

    private fun openAvatarPreview() {
        openPreviewPage("avatar")
    }

    private fun onBackgroundClick() {
        openPreviewPage("background")
    }

    /**
     * Opens the shared text-edit page seeded with the current nickname. avatar_url is the raw
     * avatar and is added only when non-blank, so the default image URL is never sent here.
     */
    private fun onNicknameClick() {
        val params = JSONObject().apply {
            put("userId", currentUserInfo.userId)
            put("title", "编辑昵称")
            put("value", currentUserInfo.nickName)
            if (currentUserInfo.avatar.isNotBlank()) {
                put("avatar_url", currentUserInfo.avatar)
            }
        }
        router.openPage("profile_text_edit", params)
    }

    /**
     * Uses the same target page as the nickname editor, with a different title and the bio as the
     * value and no avatar.
     */
    private fun onBioClick() {
        val params = JSONObject().apply {
            put("userId", currentUserInfo.userId)
            put("title", "编辑简介")
            put("value", currentUserInfo.profile)
        }
        router.openPage("profile_text_edit", params)
    }

    override fun body(): ViewBuilder {
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(Color(0xFF111111))
                }

                View {
                    attr {
                        // An empty spacer the height of the status bar pushes the top bar below
                        // it.
                        height(pager.pageData.statusBarHeight)
                    }
                }

                ProfileEditTopBar(title = "编辑资料", onBackClick = { onBack() })

                Scroller {
                    attr {
                        flex(1f)
                        showScrollerIndicator(false)
                        bouncesEnable(false)
                    }

                    View {
                        attr {
                            padding(16f, 16f, 32f, 16f)
                            flexDirectionColumn()
                        }

                        // Only this block re-runs when currentUserInfo is reassigned. Values are
                        // trimmed first, so "  Ann " shows as "Ann", and a whitespace-only
                        // nickname becomes "" with the placeholder flag set.
                        vbind({ currentUserInfo }) {
                            val nickName = currentUserInfo.nickName.trim()
                            val profile = currentUserInfo.profile.trim()

                            ProfileEditMediaCard(
                                avatarSource = getResolvedAvatarSource(),
                                backgroundSource = currentUserInfo.background,
                                onAvatarClick = { openAvatarPreview() },
                                onBackgroundClick = { onBackgroundClick() }
                            )

                            View {
                                attr {
                                    height(16f)
                                }
                            }

                            ProfileEditTextCard(
                                nickName = nickName,
                                profile = profile,
                                isNicknameEmpty = nickName.isBlank(),
                                isBioEmpty = profile.isBlank(),
                                onNicknameClick = { onNicknameClick() },
                                onBioClick = { onBioClick() }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lays out a 48-high bar with the title centred across the full width. The back button is
 * absolutely positioned over the left edge, so it takes no flex space and does not shift the
 * title.
 */
internal fun ViewContainer<*, *>.ProfileEditTopBar(
    title: String,
    onBackClick: () -> Unit,
) {
    View {
        attr {
            height(48f)
            padding(left = 16f, right = 16f)
        }
        View {
            attr {
                height(48f)
                justifyContentCenter()
                alignItemsCenter()
            }
            Text {
                attr {
                    text(title)
                    fontSize(17f)
                    lineHeight(24f)
                    fontWeightMedium()
                    color(Color(0xCCFFFFFF))
                    lines(1)
                }
            }
        }
        // The 32×32 box is the tap target for the 24×24 icon, placed at top 8 so it sits
        // vertically centred in the 48-high bar.
        View {
            attr {
                positionAbsolute()
                left(16f)
                top(8f)
                width(32f)
                height(32f)
                alignItemsCenter()
                justifyContentCenter()
            }
            event {
                click {
                    onBackClick()
                }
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
    }
}

/**
 * Draws a rounded card with an avatar row and a background row, each 64 high and each firing its
 * own callback on tap. overflow(true) clips the children to the card's rounded corners.
 */
internal fun ViewContainer<*, *>.ProfileEditMediaCard(
    avatarSource: String,
    backgroundSource: String,
    onAvatarClick: () -> Unit,
    onBackgroundClick: () -> Unit,
) {
    View {
        attr {
            borderRadius(12f)
            backgroundColor(Color(0x12FFFFFF))
            overflow(true)
        }
        View {
            attr {
                height(64f)
                padding(left = 16f, right = 16f)
                flexDirectionRow()
                alignItemsCenter()
            }
            event {
                click {
                    onAvatarClick()
                }
            }
            Text {
                attr {
                    text("头像")
                    fontSize(15f)
                    lineHeight(22f)
                    color(Color(0xCCFFFFFF))
                    fontWeight400()
                }
            }
            // flex(1f) with justifyContentFlexEnd pushes the thumbnail and chevron to the right
            // edge, whatever the label width.
            View {
                attr {
                    flex(1f)
                    flexDirectionRow()
                    justifyContentFlexEnd()
                    alignItemsCenter()
                }
                // A 48×48 box with radius 24 makes a circle, and overflow clips the cover-scaled
                // image to it. The translucent fill shows while the image loads or if it fails.
                View {
                    attr {
                        width(48f)
                        height(48f)
                        borderRadius(24f)
                        overflow(true)
                        backgroundColor(Color(0x14FFFFFF))
                    }
                    Image {
                        attr {
                            width(48f)
                            height(48f)
                            src(avatarSource)
                            resizeCover()
                        }
                    }
                }
                ProfileEditChevron()
            }
        }
        ProfileEditDivider()
        View {
            attr {
                height(64f)
                padding(left = 16f, right = 16f)
                flexDirectionRow()
                alignItemsCenter()
            }
            event {
                click {
                    onBackgroundClick()
                }
            }
            Text {
                attr {
                    text("背景")
                    fontSize(15f)
                    lineHeight(22f)
                    color(Color(0xCCFFFFFF))
                    fontWeight400()
                }
            }
            View {
                attr {
                    flex(1f)
                    flexDirectionRow()
                    justifyContentFlexEnd()
                    alignItemsCenter()
                }
                View {
                    attr {
                        width(64f)
                        height(48f)
                        borderRadius(4f)
                        overflow(true)
                        backgroundColor(Color(0x14FFFFFF))
                    }
                    // A blank background shows the bundled default image, while a non-blank one is
                    // drawn as given, untrimmed.
                    if (backgroundSource.isNotBlank()) {
                        Image {
                            attr {
                                width(64f)
                                height(48f)
                                src(backgroundSource)
                                resizeCover()
                            }
                        }
                    } else {
                        Image {
                            attr {
                                width(64f)
                                height(48f)
                                src(ImageUri.commonAssets("asset_home_background.png"))
                                resizeCover()
                            }
                        }
                    }
                }
                ProfileEditChevron()
            }
        }
    }
}

/**
 * Stacks the nickname and bio rows in one rounded card with a divider between them. The caller
 * computes the placeholder flags, so this function applies no emptiness rules of its own.
 */
internal fun ViewContainer<*, *>.ProfileEditTextCard(
    nickName: String,
    profile: String,
    isNicknameEmpty: Boolean,
    isBioEmpty: Boolean,
    onNicknameClick: () -> Unit,
    onBioClick: () -> Unit,
) {
    View {
        attr {
            borderRadius(12f)
            backgroundColor(Color(0x12FFFFFF))
            flexDirectionColumn()
            overflow(true)
        }
        ProfileEditTextRow("昵称", nickName, isNicknameEmpty, onNicknameClick)
        ProfileEditDivider()
        ProfileEditTextRow("简介", profile, isBioEmpty, onBioClick)
    }
}

/**
 * Draws one 54-high tappable row with a title on the left and a right-aligned, single-line value
 * that is truncated at the tail, followed by a chevron.
 */
private fun ViewContainer<*, *>.ProfileEditTextRow(
    title: String,
    value: String,
    isPlaceholder: Boolean,
    onClick: () -> Unit,
) {
    View {
        attr {
            height(54f)
            padding(left = 16f, right = 16f)
            flexDirectionRow()
            alignItemsCenter()
        }
        event {
            click {
                onClick()
            }
        }
        Text {
            attr {
                text(title)
                fontSize(15f)
                lineHeight(22f)
                color(Color(0xCCFFFFFF))
                fontWeight400()
            }
        }
        // marginLeft keeps the value at least 20 from the title, and flex(1f) plus overflow limits
        // a long value to the remaining width so tail truncation applies.
        View {
            attr {
                flex(1f)
                marginLeft(20f)
                flexDirectionRow()
                justifyContentFlexEnd()
                alignItemsCenter()
                overflow(true)
            }
            Text {
                attr {
                    flex(1f)
                    text(value)
                    fontSize(15f)
                    lineHeight(22f)
                    textOverFlowTail()
                    fontWeight400()
                    // Placeholder values are drawn dimmer than real ones
                    color(if (isPlaceholder) Color(0x4DFFFFFF) else Color(0xCCFFFFFF))
                    lines(1)
                    textAlignRight()
                }
            }
            ProfileEditChevron()
        }
    }
}

/**
 * A half-point-high line inset 16 on each side, matching the rows' horizontal padding.
 */
private fun ViewContainer<*, *>.ProfileEditDivider() {
    View {
        attr {
            marginLeft(16f)
            marginRight(16f)
            height(0.5f)
            backgroundColor(Color(0x1AFFFFFF))
        }
    }
}

/**
 * A small 7×12 arrow at the end of each row, with margins fixing its spacing from the value and
 * the card edge.
 */
private fun ViewContainer<*, *>.ProfileEditChevron() {
    Image {
        attr {
            marginLeft(14f)
            marginRight(5f)
            width(7f)
            height(12f)
            src(ImageUri.commonAssets("profile_edit_chevron.png"))
            resizeContain()
        }
    }
}
