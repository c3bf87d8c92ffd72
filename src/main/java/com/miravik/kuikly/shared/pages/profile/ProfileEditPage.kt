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

/**
 * Profile edit screen. It starts from route params, refreshes through UserInfoHelper and merges in
 * "miravik_profile_info_updated" notifications for the shown user.
 */
class ProfileEditPage : BasePager() {
    private val apiClient by lazy { createApiClient() }
    private val bridge by lazy { acquireModule<BridgeModule>("HRBridgeModule") }
    private val notify by lazy { acquireModule<NotifyModule>(NotifyModule.MODULE_NAME) }
    private val router by lazy { acquireModule<RouterModule>(RouterModule.MODULE_NAME) }
    /**
     * ignoreUnknownKeys lets route params carry keys the model does not declare without failing
     * the decode.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private var profileInfoNotifyRef: String? = null
    private var currentUserInfo by observable(ObservableThreadSafetyMode.NONE, AssetUserInfoUiModel())

    override fun created() {
        super.created()
        // Registers before loading so an update sent while loadUserInfo is suspended is not
        // missed. The handler reads userId only when a notification arrives.
        registerProfileInfoNotifyIfNeeded()
        // Must run before loadUserInfo, which passes currentUserInfo to the helper and merges onto
        // it.
        initFromPageData()
        lifecycleScope.launch {
            loadUserInfo()
        }
    }

    override fun pageDidAppear() {
        super.pageDidAppear()
    }

    override fun pageWillDestroy() {
        super.pageWillDestroy()
        unregisterProfileInfoNotify()
    }

    private fun registerProfileInfoNotifyIfNeeded() {
        // Keeps to one listener per page. A second addNotify would apply each update twice and
        // leak a ref that never gets removed.
        if (profileInfoNotifyRef != null) {
            return
        }
        profileInfoNotifyRef = notify.addNotify("miravik_profile_info_updated") { payload: JSONObject ->
            val updatedUser = parseProfileInfoUpdatedPayload(payload)
            val currentUserId = currentUserInfo.userId
            // Skips payloads that shouldHandleProfileInfoUpdate rejects for this page's userId.
            if (!shouldHandleProfileInfoUpdate(currentUserId, updatedUser.userId)) {
                return@addNotify
            }
            // Apply the update on the pager's next timer tick
            setTimeout(pagerId, 0) {
                // currentUserInfo is read when the timer fires, so the merge builds on the latest
                // state, not on the state when the notification arrived.
                currentUserInfo = mergeProfileInfoUpdate(currentUserInfo, updatedUser)
            }
        }
    }

    private fun unregisterProfileInfoNotify() {
        val ref = profileInfoNotifyRef
        if (ref != null) {
            notify.removeNotify("miravik_profile_info_updated", ref)
        }
        // Clearing the ref lets registerProfileInfoNotifyIfNeeded add a listener again later.
        profileInfoNotifyRef = null
    }

    private fun initFromPageData() {
        val paramsJson = pager.pageData.params?.toString()
        val initialData = paramsJson?.let {
            // Missing or malformed params fall back to an empty model instead of throwing.
            runCatching {
                json.decodeFromString<AssetUserInfoUiModel>(it)
            }.getOrDefault(AssetUserInfoUiModel())
        } ?: AssetUserInfoUiModel()
        currentUserInfo = initialData
    }

    private suspend fun loadUserInfo() {
        val nextUserInfo = UserInfoHelper.getUserInfo(bridge, currentUserInfo)
        println("[ProfileEditPage] loadUserInfo: $nextUserInfo")
        // Read after the suspend point, so changes applied while the helper ran are kept. Merging
        // avoids overwriting them outright.
        currentUserInfo = mergeProfileInfoUpdate(currentUserInfo, nextUserInfo)
    }

    private fun getResolvedAvatarSource(): String {
        // A blank avatar, including whitespace-only, shows the default image.
        return currentUserInfo.avatar.ifBlank { "https://static.example/images/default-avatar.jpg?max_age=31536000" }
    }

    private fun onBack() {
        router.closePage()
    }

    private fun openPreviewPage(previewMode: String) {
        // Any mode other than "background" previews the avatar. The background has no fallback and
        // may be empty after trim.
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

    private fun onNicknameClick() {
        val params = JSONObject().apply {
            put("userId", currentUserInfo.userId)
            put("title", "编辑昵称")
            put("value", currentUserInfo.nickName)
            // avatar_url is sent only when non-blank.
            if (currentUserInfo.avatar.isNotBlank()) {
                put("avatar_url", currentUserInfo.avatar)
            }
        }
        router.openPage("profile_text_edit", params)
    }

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

                        // Rebuilds both cards whenever currentUserInfo is reassigned.
                        vbind({ currentUserInfo }) {
                            // Trimmed, so a whitespace-only name or bio counts as empty.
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
