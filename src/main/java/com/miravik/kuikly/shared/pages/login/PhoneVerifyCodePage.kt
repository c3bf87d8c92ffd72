/*
 * Collects a six-digit SMS code for the phone number passed in page params, exchanges it for
 * tokens through LoginApi and hands them to the native bridge. created() reads the phone, then
 * starts a 60-second resend countdown and a 500 ms cursor blink loop. Both are setTimeout chains
 * that reschedule themselves and update observable fields that the body reads. Each edit in
 * VerificationCodeInput flows into codeDigits, and a complete code goes to verifyCode, which locks
 * input until the reply arrives. A success posts a login notification; a failure or an empty token
 * clears the input and shows a toast. LoginVerifyTitleBar draws the shared back button row.
 */
package com.miravik.kuikly.shared.pages.login

import com.miravik.kuikly.shared.api.ApiConfig
import com.miravik.kuikly.shared.api.http.HttpClient
import com.miravik.kuikly.shared.api.login.AuthTokenResult
import com.miravik.kuikly.shared.api.login.LoginApi
import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.components.VciConfig
import com.miravik.kuikly.shared.components.VerificationCodeInput
import com.tencent.kuikly.core.annotations.Page
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.module.NotifyModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * 验证码页面
 *
 * 展示 6 位验证码输入框，光标闪烁由页面定时器驱动。
 */
@Page("phone_verify_code")
internal class PhoneVerifyCodePage : BasePager() {

    companion object {
    }

    /**
     * Set once a non-empty token is accepted, after which onInputTextChanged ignores edits. It is
     * a plain field, not observable, so changing it triggers no re-render.
     */
    private var isLoginSuccess = false
    internal var phoneNumber by observable("")
    /**
     * Always six entries, with ' ' marking an empty cell. Writers replace the whole list rather
     * than mutating it, so the observable sees a new value.
     */
    internal var codeDigits by observable<List<Char>>(listOf(' ', ' ', ' ', ' ', ' ', ' '))
    /**
     * Counts down to 0; the resend tap handler only acts once it reaches 0.
     */
    internal var countdownSeconds by observable(60)
    /**
     * True from submission until the reply is handled. It blocks a second verifyCode call and
     * input edits meanwhile, and it stays true after a successful login.
     */
    internal var isVerifying by observable(false)
    internal var cursorVisible by observable(true)
    /**
     * Checked both before scheduling and inside each tick, so setting it to false ends the blink
     * chain at the next tick.
     */
    private var blinkLoopActive = true
    /**
     * Starts as a no-op and is replaced in onInputReady with a lambda that empties the native
     * input view. Until then, clearCodeAndRetry resets only codeDigits.
     */
    private var clearInputFn: () -> Unit = {}

    /**
     * Lazy, so the module lookup happens on first use; loginApi's HttpClient reuses this same
     * bridge instance.
     */
    private val bridge by lazy { acquireModule<BridgeModule>("HRBridgeModule") }
    private val notify by lazy { acquireModule<NotifyModule>(NotifyModule.MODULE_NAME) }
    private val loginApi by lazy { LoginApi(HttpClient(ApiConfig.baseUrl, bridge)) }

    override fun created() {
        super.created()
        parsePhoneNumber()
        // Each call starts one self-rescheduling chain, so created() is the single point that
        // starts the countdown and the blink loop.
        startCountdown()
        startCursorBlink()
    }

    private fun startCursorBlink() {
        if (!blinkLoopActive) return
        // Each tick flips cursorVisible and then schedules the next one, giving 500 ms shown and
        // 500 ms hidden, which is a 1 s blink period.
        setTimeout(pagerId, 500) {
            if (!blinkLoopActive) return@setTimeout
            cursorVisible = !cursorVisible
            startCursorBlink()
        }
    }

    private fun parsePhoneNumber() {
        val params = pager.pageData.params
        // Null params and a missing "phone" key both give "", which maskedPhoneNumber returns
        // unchanged.
        phoneNumber = params?.optString("phone", "") ?: ""
    }

    override fun body(): ViewBuilder {
        return {
            attr {
                backgroundColor(Color(0xFF111111))
                flexDirectionColumn()
                paddingTop(40f)
            }

            // The back arrow closes this page through the bridge.
            LoginVerifyTitleBar(this, { bridge.closePage() })

            Text {
                attr {
                    text("请输入验证码")
                    fontSize(20f)
                    fontWeightMedium()
                    color(Color(0xCCFFFFFF))
                    marginTop(48f)
                    alignSelfCenter()
                }
            }

            Text {
                attr {
                    text("短信已发送至 ${maskedPhoneNumber()}")
                    fontSize(15f)
                    color(Color(0x80FFFFFF))
                    marginTop(8f)
                    alignSelfCenter()
                }
            }

            View {
                attr {
                    marginTop(34f)
                    marginLeft(32f)
                    marginRight(32f)
                }
                // State is passed as lambdas so the input re-reads the observables. onInputChanged
                // receives every edit, and onComplete receives the full code.
                VerificationCodeInput(
                    codeDigits = { codeDigits },
                    isVerifying = { isVerifying },
                    config = VciConfig(
                        codeLength = 6,
                    ),
                    onInputChanged = { onInputTextChanged(it) },
                    onComplete = { verifyCode(it) },
                    onInputReady = { inputView ->
                        clearInputFn = { inputView.setText("") }
                    },
                    cursorVisible = { cursorVisible },
                )
            }

            View {
                attr {
                    marginTop(16f)
                    alignItemsCenter()
                    justifyContentCenter()
                }
                event {
                    click {
                        // Taps are ignored while the countdown runs or while a verification is in
                        // flight.
                        if (countdownSeconds == 0 && !isVerifying) {
                            onResendClick()
                        }
                    }
                }
                Text {
                    attr {
                        text(resendButtonText())
                        fontSize(12f)
                        fontWeightMedium()
                        color(resendButtonColor())
                        textAlignCenter()
                    }
                }
            }

            // A flex spacer takes the leftover height so the content stays at the top.
            View {
                attr {
                    flex(1f)
                }
            }
        }
    }

    /**
     * Only 11-character values are masked, keeping the first three and last four characters:
     * "12345678901" becomes "123****8901". Values of any other length are shown as they are.
     */
    private fun maskedPhoneNumber(): String {
        if (phoneNumber.length == 11) {
            val start = phoneNumber.substring(0, 3)
            val end = phoneNumber.substring(7)
            return "$start****$end"
        }
        return phoneNumber
    }

    /**
     * For example, 45 gives "45 秒后重新发送", and 0 gives "重新发送".
     */
    private fun resendButtonText(): String {
        return if (countdownSeconds > 0) "${countdownSeconds} 秒后重新发送" else "重新发送"
    }

    private fun resendButtonColor(): Long {
        return 0x99FFFFFF
    }

    private fun onInputTextChanged(text: String) {
        if (isVerifying || isLoginSuccess) return
        // Pads or truncates the text to six cells. For example, "123" gives ['1','2','3',' ',' ','
        // '], and characters past the sixth are dropped.
        codeDigits = List(6) { if (it < text.length) text[it] else ' ' }
    }

    private fun verifyCode(code: String) {
        // Rejects incomplete codes, and repeat calls while a request is pending.
        if (code.length != 6 || isVerifying) return
        isVerifying = true
        lifecycleScope.launch {
            // authToken suspends inside lifecycleScope. Both outcomes are handed to the page timer
            // with zero delay, so the state and UI changes run as page timer callbacks rather than
            // inside the coroutine.
            val result = loginApi.authToken(phoneNumber, code)
            when (result) {
                is AuthTokenResult.Success -> setTimeout(pagerId, 0) {
                    handleLoginSuccess(result)
                }

                is AuthTokenResult.Failure -> setTimeout(pagerId, 0) {
                    handleAuthError(result)
                }
            }
        }
    }

    private fun handleLoginSuccess(success: AuthTokenResult.Success) {
        // An empty access token counts as a failure: the input is unlocked and cleared, and a
        // toast is shown.
        if (success.accessToken.isEmpty()) {
            isVerifying = false
            clearCodeAndRetry()
            bridge.toast("登录处理失败，请重试")
            return
        }

        // isVerifying is left true here, so the filled code stays locked and cannot be
        // resubmitted.
        isLoginSuccess = true
        bridge.notifyLoginSuccess(JSONObject().apply {
            put("accessToken", success.accessToken)
            put("refreshToken", success.refreshToken)
            put("expiresIn", success.expiresIn)
            put("phone", phoneNumber)
        })
        // After passing the tokens and phone to the bridge, broadcasts a login-state notification
        // with an empty payload.
        notify.postNotify("miravik_login_state_changed", JSONObject())
    }

    private fun handleAuthError(failure: AuthTokenResult.Failure) {
        isVerifying = false
        clearCodeAndRetry()

        val errorCode = failure.errorCode
        val errorDescription = failure.errorDescription
        val serverMessage = failure.message
        // For error code 1000421, a non-blank errorDescription is shown. In every other case the
        // server message is shown, or a fixed retry hint if that message is blank.
        if (errorCode == 1000421 && !errorDescription.isBlank()) {
            bridge.toast(errorDescription)
        } else {
            bridge.toast(serverMessage.ifBlank { "验证码输入错误，请重试" })
        }
    }

    /**
     * Resets both the observable digits and, through clearInputFn, the native text, so the next
     * entry starts from the first cell.
     */
    private fun clearCodeAndRetry() {
        codeDigits = listOf(' ', ' ', ' ', ' ', ' ', ' ')
        clearInputFn()
    }

    /**
     * Resend only closes this page through the bridge; no new code is requested from here.
     */
    private fun onResendClick() {
        bridge.closePage()
    }

    private fun startCountdown() {
        countdownSeconds = 60
        countdownTick()
    }

    /**
     * Decrements once per second and reschedules only while the value is above 0. From 60, the
     * value reaches 0 after about 60 s and the chain stops.
     */
    private fun countdownTick() {
        if (countdownSeconds > 0) {
            setTimeout(pagerId, 1000) {
                countdownSeconds--
                if (countdownSeconds > 0) {
                    countdownTick()
                }
            }
        }
    }
}

/**
 * Adds a 48-high row to the given container with a 48×48 tap area around a 24×24 back icon; a tap
 * anywhere in that area calls onBack.
 */
internal fun LoginVerifyTitleBar(
    container: ViewContainer<*, *>,
    onBack: () -> Unit,
) {
    container.View {
        attr {
            height(48f)
            flexDirectionRow()
            alignItemsCenter()
            paddingLeft(8f)
        }
        View {
            attr {
                width(48f)
                height(48f)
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
                    src(ImageUri.commonAssets("back_icon.png"))
                    resizeContain()
                }
            }
        }
    }
}
