/*
 * Edits one profile text field, either the nickname or the bio, chosen by whether the
 * router-supplied title contains 简介. created() copies router params into fields, each TextArea
 * edit flows through handleTextChanged into value and the observable inputLength that drives the
 * counter, and a tap on the top bar's save button runs save(), which validates and dispatches to
 * saveNickname or saveBio. Both post the trimmed text to the same update endpoint from a lifecycle
 * coroutine and toggle isSaving to lock input and block repeat saves. On success they post a
 * profile-updated notification, show a toast and close the page.
 */
package com.miravik.kuikly.shared.pages.profile

import com.miravik.kuikly.shared.api.ApiClient
import com.miravik.kuikly.shared.api.createApiClient
import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.utils.buildProfileInfoUpdatedPayload
import com.miravik.kuikly.shared.utils.countCharacters
import com.miravik.kuikly.shared.utils.optStringByKeys
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.module.NotifyModule
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.LengthLimitType
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextArea
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.views.Image

/**
 * Changes to the observable fields re-render the layout; value and userId are plain fields because
 * no view attribute reads them.
 */
class ProfileTextEditPage : BasePager() {
    /**
     * The client and modules are resolved lazily on first use rather than when the pager is
     * constructed.
     */
    private val apiClient: ApiClient by lazy { createApiClient() }
    private val bridge: BridgeModule by lazy { acquireModule("HRBridgeModule") as BridgeModule }
    private val router: RouterModule by lazy { acquireModule(RouterModule.MODULE_NAME) as RouterModule }
    private val notify: NotifyModule by lazy { acquireModule(NotifyModule.MODULE_NAME) as NotifyModule }

    private var title by observable("编辑昵称")
    private var initialValue by observable("")
    /**
     * Holds the latest typed text without triggering re-renders; the counter updates through
     * inputLength instead.
     */
    private var value = ""
    private var userId = ""
    private var inputLength by observable(0)
    private var avatarUrl by observable("")
    private var isSaving by observable(false)

    override fun created() {
        super.created()
        initFromRouterParams()
    }

    private fun initFromRouterParams() {
        // Without params the defaults remain: the nickname title, empty text and a zero count.
        val params = pager.pageData.params ?: return
        userId = params.optStringByKeys("userId")
        // A blank title falls back to the nickname heading, which keeps isBioMode false.
        title = params.optStringByKeys("title").ifBlank { "编辑昵称" }
        value = params.optStringByKeys("value")
        initialValue = value
        // Seeds the counter so preloaded text is counted, e.g. a 6-character nickname shows 6/20
        // before any edit.
        inputLength = value.countCharacters()
        // The avatar is looked up under three alternative keys.
        avatarUrl = params.optStringByKeys("avatar_url", "avatarUrl", "avatar")
    }

    /**
     * The mode depends only on the title, so a title containing 简介 switches the length limit,
     * input height, validation and request field together.
     */
    private fun isBioMode(): Boolean = title.contains("简介")

    /**
     * Kept equal to the maxTextLength given to the TextArea in each layout branch, so the
     * counter's denominator matches the real limit.
     */
    private fun maxLength(): Int = if (isBioMode()) {
        200
    } else {
        20
    }

    /**
     * For example, 5 characters in nickname mode gives "5/20", and in bio mode "5/200".
     */
    private fun counterText(): String = "$inputLength/${maxLength()}"

    /**
     * A bio may be saved empty because saveBio substitutes default text, while a nickname must be
     * non-blank after trimming; both are blocked while a request is in flight, preventing double
     * submission.
     */
    private fun canSave(): Boolean = !isSaving && (isBioMode() || value.trim().isNotBlank())

    /**
     * In bio mode the 320 box holds a TextArea of 280, after subtracting the 11 top and 29 bottom
     * padding.
     */
    private fun inputHeight(): Float = if (isBioMode()) {
        320f
    } else {
        44f
    }

    private fun onBack() {
        router.closePage()
    }

    /**
     * The parameter shadows the field, hence the explicit this.value.
     */
    private fun handleTextChanged(value: String) {
        this.value = value
        inputLength = value.countCharacters()
    }

    private fun save() {
        // In bio mode canSave is false only while a save runs, so the tap is ignored silently;
        // nickname mode shows the prompt toast.
        if (!canSave()) {
            if (!isBioMode()) {
                bridge.toast("请输入昵称")
            }
            return
        }
        if (isBioMode()) {
            saveBio()
        } else {
            saveNickname()
        }
    }

    private fun saveNickname() {
        // Trimmed once so validation, the request body and the notification payload all use the
        // same text.
        val trimmedNickname = value.trim()
        if (trimmedNickname.isBlank()) {
            bridge.toast("请输入昵称")
            return
        }
        // For example "Tom(1)" is rejected here before any network call is made.
        if (INVALID_NICKNAME_REGEX.containsMatchIn(trimmedNickname)) {
            bridge.toast("昵称不能包含 @ ( ) /")
            return
        }

        // isSaving is reset in finally on every path, including the early return@launch on success
        // and any exception.
        lifecycleScope.launch {
            isSaving = true
            try {
                val requestBody = JSONObject().apply {
                    put("nick_name", trimmedNickname)
                }
                val response = apiClient.postAsync("/api/v1/user/info/update", requestBody)
                val responseBody = response.body as? JSONObject
                // A body that is not a JSON object, or that lacks code, yields -1, so success
                // needs both a successful transport and server code 0.
                val code = responseBody?.optInt("code", -1) ?: -1
                if (response.success && code == 0) {
                    println("[ProfileTextEditPage] saveNickname success: nickname=$trimmedNickname")
                    // Listeners of this event name receive a payload built from userId and the new
                    // nickname.
                    notify.postNotify(
                        "miravik_profile_info_updated",
                        buildProfileInfoUpdatedPayload(userId, trimmedNickname),
                    )
                    bridge.toast("保存成功")
                    // The page closes only on success; on failure it stays open with the text
                    // intact for a retry.
                    router.closePage()
                    return@launch
                }

                // The toast message falls back from the server's message to the transport error
                // message to a generic failure text.
                var message = responseBody?.optString("message").orEmpty()
                if (message.isBlank()) {
                    message = response.error?.message.orEmpty()
                }
                if (message.isBlank()) {
                    message = "保存失败"
                }
                println(
                    "[ProfileTextEditPage] saveNickname failed: nickname=$trimmedNickname, message=$message, body=$responseBody",
                )
                bridge.toast(message)
            } catch (e: Exception) {
                println("[ProfileTextEditPage] saveNickname exception: ${e.message}")
                bridge.toast("保存失败，请稍后重试")
            } finally {
                isSaving = false
            }
        }
    }

    private fun saveBio() {
        // A blank bio is replaced with default text rather than rejected, so clearing the bio and
        // saving stores that sentence.
        val profileText = value.trim().ifBlank { "来都来了，看看我的作品吧" }
        lifecycleScope.launch {
            isSaving = true
            try {
                val requestBody = JSONObject().apply {
                    put("profile", profileText)
                }
                val response = apiClient.postAsync("/api/v1/user/info/update", requestBody)
                val responseBody = response.body as? JSONObject
                val code = responseBody?.optInt("code", -1) ?: -1
                // Uses the same success rule as the nickname save.
                if (response.success && code == 0) {
                    println("[ProfileTextEditPage] saveBio success: profile=$profileText")
                    // The named profile argument makes the payload carry the bio rather than a
                    // nickname.
                    notify.postNotify(
                        "miravik_profile_info_updated",
                        buildProfileInfoUpdatedPayload(userId, profile = profileText),
                    )
                    bridge.toast("保存成功")
                    router.closePage()
                    return@launch
                }

                // Same message fallback chain as the nickname save.
                var message = responseBody?.optString("message").orEmpty()
                if (message.isBlank()) {
                    message = response.error?.message.orEmpty()
                }
                if (message.isBlank()) {
                    message = "保存失败"
                }
                println(
                    "[ProfileTextEditPage] saveBio failed: profile=$profileText, message=$message, body=$responseBody",
                )
                bridge.toast(message)
            } catch (e: Exception) {
                println("[ProfileTextEditPage] saveBio exception: ${e.message}")
                bridge.toast("保存失败，请稍后重试")
            } finally {
                isSaving = false
            }
        }
    }

    override fun body(): ViewBuilder {
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(Color(0xFF111111))
                }

                // A spacer of status bar height keeps the top bar below the system status bar.
                View { attr { height(pager.pageData.statusBarHeight) } }
                // The top bar forwards every tap; save() checks canSave() against the current
                // text on each tap.
                ProfileTextEditTopBar(title, true, { onBack() }, { save() })

                View {
                    attr {
                        padding(top = 16f, left = 16f, right = 16f)
                        flexDirectionColumn()
                    }

                    if (isBioMode()) {
                        View {
                            attr {
                                height(inputHeight())
                                padding(11f, 16f, 29f, 16f)
                                borderRadius(8f)
                                backgroundColor(Color(0x12FFFFFFL))
                            }

                            TextArea {
                                attr {
                                    // For a 375 wide page this gives 311: the outer 16 padding on
                                    // each side plus the inner 16 padding on each side.
                                    width(pager.pageData.pageViewWidth - 32f - 32f)
                                    height(inputHeight() - 40f)
                                    // Bound to initialValue, which only initFromRouterParams sets,
                                    // so typing never writes text back into the field.
                                    text(initialValue)
                                    maxTextLength(200, LengthLimitType.CHARACTER)
                                    with("lineBreakMode", "wordWrapping")
                                    placeholder("请填写简介")
                                    placeholderColor(Color(0x4DFFFFFFL))
                                    color(Color(0xCCFFFFFFL))
                                    fontSize(15f)
                                    lineHeight(21.75f)
                                    // Input is locked while a save request runs.
                                    editable(!isSaving)
                                    backgroundColor(Color(0, 0, 0, 0f))
                                }
                                event {
                                    // Every edit feeds handleTextChanged, keeping value and the
                                    // counter current.
                                    textDidChange(true) {
                                        handleTextChanged(it.text)
                                    }
                                }
                            }

                            // The counter is pinned 11 from the bottom, inside the 29 bottom
                            // padding reserved below the text area.
                            View {
                                attr {
                                    positionAbsolute()
                                    left(16f)
                                    right(16f)
                                    bottom(11f)
                                    alignItemsFlexEnd()
                                }
                                Text {
                                    attr {
                                        text(counterText())
                                        fontSize(13f)
                                        lineHeight(18.2f)
                                        color(Color(0x4DFFFFFFL))
                                    }
                                }
                            }
                        }
                    } else {
                        View {
                            attr {
                                minHeight(44f)
                                padding(11f, 13f, 11f, 13f)
                                borderRadius(8f)
                                backgroundColor(Color(0x12FFFFFFL))
                                flexDirectionRow()
                                alignItemsFlexStart()
                            }

                            // The text area takes the remaining row width, leaving the counter at
                            // the right edge.
                            TextArea {
                                attr {
                                    flex(1f)
                                    minHeight(22f)
                                    marginRight(13f)
                                    text(initialValue)
                                    maxTextLength(20, LengthLimitType.CHARACTER)
                                    with("lineBreakMode", "wordWrapping")
                                    placeholder("请输入昵称")
                                    placeholderColor(Color(0x4DFFFFFFL))
                                    color(Color(0xCCFFFFFFL))
                                    fontSize(15f)
                                    lineHeight(21.75f)
                                    editable(!isSaving)
                                    backgroundColor(Color(0, 0, 0, 0f))
                                }
                                event {
                                    textDidChange(true) {
                                        handleTextChanged(it.text)
                                    }
                                }
                            }

                            Text {
                                attr {
                                    marginTop(2f)
                                    text(counterText())
                                    fontSize(13f)
                                    lineHeight(18.2f)
                                    color(Color(0x4DFFFFFFL))
                                }
                            }
                        }

                        // The hint lists the characters that INVALID_NICKNAME_REGEX rejects on
                        // save.
                        Text {
                            attr {
                                marginTop(8f)
                                text("请勿输入@()/等无效字符")
                                fontSize(13f)
                                lineHeight(18.2f)
                                color(Color(0x4DFFFFFFL))
                            }
                        }
                    }
                }
            }
        }
    }
}

/** 昵称中不允许出现的字符（含全角形式）。 */
private val INVALID_NICKNAME_REGEX = Regex("[@＠()（）/／]")

/** 页面标题栏：返回按钮、标题与保存按钮。 */
internal fun ViewContainer<*, *>.ProfileTextEditTopBar(
    title: String,
    saveEnabled: Boolean,
    onBack: () -> Unit,
    onSave: () -> Unit,
) {
    // The title is centered across the full 48 bar, and both buttons are absolutely positioned
    // over it, so the title stays centered whatever the button widths.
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
        // A 32 by 32 hit area at top 8 sits vertically centered in the 48 bar.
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
                    onBack()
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
        View {
            attr {
                positionAbsolute()
                right(16f)
                top(8f)
                width(46f)
                height(32f)
                borderRadius(6f)
                backgroundColor(Color.WHITE)
                alignItemsCenter()
                justifyContentCenter()
                // When disabled, the button dims to 0.45 and the click guard below drops taps.
                opacity(if (saveEnabled) 1f else 0.45f)
            }
            event {
                click {
                    if (saveEnabled) {
                        onSave()
                    }
                }
            }
            Text {
                attr {
                    text("保存")
                    fontSize(13f)
                    lineHeight(18.2f)
                    fontWeightMedium()
                    color(Color(0xFF111111))
                }
            }
        }
    }
}
