/*
 * Runs a phone-number login screen. The user types a number, taps the button, passes a slider
 * captcha in an overlay, and the page then requests an SMS code and opens the verify-code page.
 * The observable fields phoneNumber, isLoading and cooldownSeconds are read inside body()'s attr
 * blocks, so button colors and the loading overlay follow state changes. A click stores the number
 * before showing the captcha, and the captcha callback sends that stored number. A successful send
 * starts a 60-second countdown that rejects further clicks until it reaches zero.
 */
package com.miravik.kuikly.shared.pages.login

import com.miravik.kuikly.shared.api.ApiConfig
import com.miravik.kuikly.shared.api.http.HttpClient
import com.miravik.kuikly.shared.api.login.LoginApi
import com.miravik.kuikly.shared.api.login.SendCodeResult
import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.components.captcha.CaptchaDialogOverlay
import com.miravik.kuikly.shared.components.captcha.CaptchaDialogOverlayView
import com.miravik.kuikly.shared.components.common.PreviewHighlightButtonBackgroundOverlay
import com.miravik.kuikly.shared.components.loading.LoadingOverlay
import com.tencent.kuikly.core.annotations.Page
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.InputView
import com.tencent.kuikly.core.views.LengthLimitType
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * 手机号验证码登录页面
 *
 * 流程：输入手机号 → 完成图形验证码(CaptchaDialogOverlay) → 调用 LoginApi.sendCode() → 跳转验证码页
 *
 * 验证码弹窗为 [CaptchaDialogOverlay] 组件，页面通过 ViewRef 调用 show() 弹出。
 * 图形验证通过后 onCaptchaSuccess 回调触发发送验证码请求。
 */
@Page("phone_code_login")
class PhoneCodeLoginPage : BasePager() {

    /**
     * Modules are looked up by registered name on first access; this bridge is also handed to the
     * HttpClient below.
     */
    private val bridge: BridgeModule by lazy { acquireModule<BridgeModule>("HRBridgeModule") }
    private val router: RouterModule by lazy { acquireModule<RouterModule>("KRRouterModule") }
    /**
     * Built lazily, so the client is first created when sendVerificationCode calls sendCode.
     */
    private val loginApi: LoginApi by lazy { LoginApi(HttpClient(ApiConfig.baseUrl, bridge)) }

    /**
     * Assigned by the ref callback in the captcha overlay's init; while null, the show calls in
     * onSendCodeClick silently do nothing.
     */
    private var captchaDialogRef: ViewRef<CaptchaDialogOverlayView>? = null

    /**
     * Captured in the Input builder so onSendCodeClick can call blur on it.
     */
    private var phoneInputView: InputView? = null
    /**
     * Observable, so attr blocks that read it through isButtonEnabled re-evaluate as the user
     * types.
     */
    private var phoneNumber by observable("")
    /**
     * Seconds left before another send is allowed; 0 means no cooldown.
     */
    private var cooldownSeconds by observable(0)
    /**
     * Drives LoadingOverlay and disables the button while a request is in flight.
     */
    private var isLoading by observable(false)

    /** 发送验证码时的手机号，用于验证码回调后发送 */
    private var pendingCaptchaPhone: String = ""

    override fun created() {
        super.created()
    }

    /**
     * Requires exactly 11 digits, a leading 1 and a second digit of 3 to 9: "13812345678" matches,
     * "12812345678" fails on the second digit, and a 10-digit string fails on length.
     */
    private fun isPhoneValid(phone: String): Boolean = PHONE_PATTERN.matches(phone)

    /**
     * Ignores cooldownSeconds, so during a cooldown the button still looks enabled and the toast
     * in onSendCodeClick is what stops the send.
     */
    private fun isButtonEnabled(): Boolean = isPhoneValid(phoneNumber) && !isLoading

    override fun body(): ViewBuilder {
        // Kept because inside the view builders below, this refers to the view being built and not
        // the page.
        val ctx = this

        return {
            attr {
                paddingTop(50f)
                backgroundColor(Color(0xFF000000.toLong()))
                flexDirectionColumn()
            }

            LoginTitleBar {
                bridge.closePage()
            }

            Text {
                attr {
                    text("登录后，体验 AI 创作之旅")
                    fontSize(20f)
                    fontWeightMedium()
                    color(Color(0xCCFFFFFF.toLong()))
                    marginTop(48f)
                    alignSelfCenter()
                }
            }

            // Page width minus the 32f side margins on both sides, e.g. 375 gives 311, so the
            // background overlay spans the row exactly.
            val buttonWidth = pager.pageData.pageViewWidth - 32f * 2  // 左右各 32

            // 手机号输入区域
            View {
                attr {
                    marginTop(64f)
                    marginLeft(32f)
                    marginRight(32f)
                    flexDirectionRow()
                    alignItemsCenter()
                    height(44f)
                }

                // 输入区背景
                PreviewHighlightButtonBackgroundOverlay(
                    width = buttonWidth,
                    height = 44f,
                    radius = 10f,
                    fillColor = Color(0x1AFFFFFF)
                )

                // "+86" 文字
                Text {
                    attr {
                        text("+86")
                        fontSize(15f)
                        color(Color(0xCCFFFFFF.toLong()))
                        marginLeft(16f)
                        marginRight(5f)
                    }
                }

                // 向下箭头
                Image {
                    attr {
                        width(12f)
                        height(12f)
                        src(ImageUri.commonAssets("icon_bottom_arrow.png"))
                        resizeContain()
                        marginLeft(3f)
                        marginRight(3f)
                    }
                }

                // 垂直分隔线
                View {
                    attr {
                        width(1f)
                        height(24f)
                        marginLeft(12f)
                        marginRight(12f)
                        backgroundColor(Color(0x1AFFFFFFL))
                    }
                }

                // 输入框
                Input {
                    phoneInputView = this
                    attr {
                        flex(1f)
                        tintColor(Color(0xCCFFFFFFL))
                        height(44f)
                        fontSize(15f)
                        color(Color(0xCCFFFFFFL))
                        placeholderColor(Color(0x4DFFFFFFL))
                        placeholder("请输入手机号")
                        // Limits input to 11 characters, the length PHONE_PATTERN requires.
                        maxTextLength(11, LengthLimitType.CHARACTER)
                        keyboardTypeNumber()
                    }
                    event {
                        textDidChange(true) {
                            // A null text becomes "", which fails the pattern and keeps the button
                            // disabled.
                            phoneNumber = it.text ?: ""
                        }
                    }
                }
            }

            // 登录按钮
            View {
                attr {
                    marginTop(24f)
                    marginLeft(32f)
                    marginRight(32f)
                    height(44f)
                    borderRadius(12f)
                    // Reading isButtonEnabled inside attr makes the color switch whenever
                    // phoneNumber or isLoading changes.
                    backgroundColor(if (isButtonEnabled()) Color(0xFFFFFFFFL) else Color(0x33FFFFFFL))
                    alignItemsCenter()
                    justifyContentCenter()
                }
                event {
                    click {
                        // The view receives clicks in either state, so the enabled check is
                        // repeated here.
                        if (isButtonEnabled()) {
                            ctx.onSendCodeClick()
                        }
                    }
                }
                Text {
                    attr {
                        text("验证并登录")
                        fontSize(15f)
                        fontWeightMedium()
                        color(if (isButtonEnabled()) Color(0xFF111111L) else Color(0x80FFFFFFL))
                    }
                }
            }

            // 占位区（撑开页面高度）
            View {
                attr { flex(1f) }
            }

            // 图形验证码弹窗
            CaptchaDialogOverlay(
                htmlFile = "slide_index.html",
                onDismiss = { },
                onCaptchaResult = { captchaResult -> ctx.onCaptchaResultReceived(captchaResult) },
                init = {
                    ref { captchaDialogRef = it }
                }
            )

            // 全局加载遮罩
            LoadingOverlay(isVisible = { isLoading })
        }
    }

    // MARK: - Actions

    private fun onSendCodeClick() {
        println("[PhoneCodeLogin] onSendCodeClick called")
        phoneInputView?.blur()
        println("[PhoneCodeLogin] cooldownSeconds = $cooldownSeconds")

        // 校验：频率限制
        if (cooldownSeconds > 0) {
            bridge.toast("请${cooldownSeconds}秒后再试")
            return
        }

        // 校验：手机号格式
        if (!isPhoneValid(phoneNumber)) {
            bridge.toast("请输入正确的手机号")
            return
        }

        // 记录待发送的手机号，弹出图形验证码
        pendingCaptchaPhone = phoneNumber
        captchaDialogRef?.view?.show("slide_index.html")
        captchaDialogRef?.view?.show("slide_index.html")
        println("[PhoneCodeLogin] show() called on captchaDialogRef.view=$captchaDialogRef")
    }

    /**
     * 图形验证码回调。
     * captchaResult 为验证码 JSON 字符串，包含 ticket、randstr、ret、errorMessage 字段。
     */
    private fun onCaptchaResultReceived(captchaResult: String?) {
        // Results that arrive before any valid click find an empty string here and are ignored.
        if (pendingCaptchaPhone.isBlank()) return

        if (captchaResult == null) {
            bridge.toast("验证过程出错，请重试")
            return
        }

        // Malformed JSON is reported with a toast instead of propagating the exception.
        val json = try {
            JSONObject(captchaResult)
        } catch (e: Exception) {
            bridge.toast("验证结果异常，请重试")
            return
        }

        val ticket = json.optString("ticket", "")
        val randstr = json.optString("randstr", "")
        // A missing ret defaults to -1, which counts as a failure below.
        val ret = json.optInt("ret", -1)
        println("[PhoneCodeLogin] captchaResult=$json")

        // All three checks must pass, e.g. ret 0 with a blank ticket is still rejected.
        if (ticket.isBlank() || randstr.isBlank() || ret != 0) {
            val msg = json.optString("errorMessage", "")
            // Shows the captcha's own errorMessage when present, otherwise a generic retry
            // message.
            bridge.toast(msg.ifBlank { "验证失败，请重试" })
            return
        }

        sendVerificationCode(phone = pendingCaptchaPhone, ticket = ticket, randstr = randstr)
    }

    private fun sendVerificationCode(phone: String, ticket: String, randstr: String) {
        // Set before launching so the overlay appears at once, before the request starts.
        isLoading = true
        println("[PhoneCodeLogin] isLoading=true (sendCode request)")
        lifecycleScope.launch {
            when (val result = loginApi.sendCode(phone, ticket, randstr)) {
                is SendCodeResult.Success -> {
                    // On success the flag is cleared and the cooldown begins right away; the toast
                    // and navigation run in a zero-delay timer callback.
                    isLoading = false
                    startCooldown()
                    setTimeout(pagerId, 0) {
                        println("[PhoneCodeLogin] isLoading=false (sendCode success)")
                        bridge.toast("验证码已发送")
                        navigateToVerifyCode(phone)
                    }
                }
                is SendCodeResult.Failure -> {
                    // On failure, clearing isLoading and the error toast both run in the
                    // zero-delay timer callback.
                    setTimeout(pagerId, 0) {
                        isLoading = false
                        println("[PhoneCodeLogin] isLoading=false (sendCode failure)")
                        bridge.toast(result.message)
                    }
                }
            }
        }
    }

    private fun navigateToVerifyCode(phone: String) {
        // Clears the loading flag again, so the overlay is off before the next page opens.
        isLoading = false
        // The verify-code page receives the phone and lightStatusBar set to false.
        val params = JSONObject().apply {
            put("phone", phone)
            put("lightStatusBar", false)
        }
        router.openPage("phone_verify_code", params)
    }

    /**
     * Sets the full count, then starts the one-second tick chain.
     */
    private fun startCooldown(seconds: Int = 60) {
        cooldownSeconds = seconds
        cooldownTick()
    }

    private fun cooldownTick() {
        // When the count is already zero, no timer is scheduled.
        if (cooldownSeconds <= 0) return
        // Each callback decrements by one and schedules the next while the count stays positive:
        // 60 reaches 0 after 60 callbacks, about 60 seconds, and the last one schedules nothing.
        setTimeout(pagerId, 1000) {
            cooldownSeconds -= 1
            if (cooldownSeconds > 0) {
                cooldownTick()
            }
        }
    }

    companion object {
        /**
         * Used by isPhoneValid for both the button state and the click check.
         */
        private val PHONE_PATTERN = Regex("^1[3-9]\\d{9}$")
    }
}
