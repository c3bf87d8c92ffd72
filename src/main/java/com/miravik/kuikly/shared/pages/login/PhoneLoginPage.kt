/*
 * Runs a login entry screen with a phone-login button and an agreement checkbox, and only lets the
 * user reach the code-login page once the agreement is accepted. On creation it restores the
 * checkbox flag from shared preferences. body() then builds the layout from two observable flags,
 * so changing them re-renders the checkbox image and the dialog. A tap on the login button either
 * navigates straight away or opens the agreement dialog, whose callbacks update the flags and may
 * then navigate.
 */
package com.miravik.kuikly.shared.pages.login

import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.components.common.LoginAgreementDialog
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.module.SharedPreferencesModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

class PhoneLoginPage : BasePager() {
    /**
     * Observable, so flipping it swaps the checkbox image and changes the branch taken in
     * onLoginButtonClick. It starts false and becomes true only through restore, a checkbox tap or
     * the dialog's agree action.
     */
    private var checkboxChecked by observable(false)
    /**
     * Read by the dialog's visible lambda. It is set true only when login is tapped while
     * unchecked, and the agree, disagree and dismiss callbacks each reset it to false.
     */
    private var showAgreementDialog by observable(false)
    private val clickTimestamps = mutableListOf<Long>()

    /**
     * A custom getter, so the bridge module is looked up again on every access instead of being
     * held in a field.
     */
    private val bridge get() = acquireModule<BridgeModule>("HRBridgeModule")

    override fun created() {
        super.created()
        restoreCheckboxState()
    }

    /**
     * Only the exact stored string "true" turns the flag on. Any other stored value or a missing
     * key leaves it as it is, and this method never turns a true flag off.
     */
    private fun restoreCheckboxState() {
        val prefsModule = acquireModule<SharedPreferencesModule>(SharedPreferencesModule.MODULE_NAME)
        val saved = prefsModule.getString("phone_login_checkbox_state")
        if (saved == "true") {
            checkboxChecked = true
        }
    }

    override fun body(): ViewBuilder {
        return {
            attr {
                flexDirectionColumn()
                backgroundColor(Color(0xFF111111))
            }

            // Background image
            Image {
                attr {
                    // Stretches to all four edges of the page. Because it is declared first, the
                    // later siblings are drawn over it.
                    absolutePositionAllZero()
                    src(ImageUri.commonAssets("bg_phone_login.png"))
                    resizeCover()
                }
            }

            // The back tap closes this page through the router module.
            LoginTitleBar(
                backTap = {
                    getPager().acquireModule<RouterModule>(RouterModule.MODULE_NAME).closePage()
                }
            )

            View {
                attr {
                    flex(1f)
                    flexDirectionColumn()
                    alignItemsCenter()
                }

                // Image area
                View {
                    attr {
                        marginTop(181f)
                        alignItemsCenter()
                        justifyContentCenter()
                    }
                    Image {
                        attr {
                            width(160f)
                            height(198f)
                            src(ImageUri.commonAssets("icon_phone_login.png"))
                            resizeContain()
                        }
                    }
                }

                // Phone number login button
                View {
                    attr {
                        marginTop(100f)
                        marginLeft(32f)
                        marginRight(32f)
                        // Subtracts the 32-unit left and right margins, so on a 375-wide page the
                        // button is 311 wide.
                        width(pagerData.pageViewWidth - 64f)
                        height(56f)
                        borderRadius(10f)
                        backgroundColor(Color.WHITE)
                        alignItemsCenter()
                        justifyContentCenter()
                    }
                    event {
                        click {
                            onLoginButtonClick()
                        }
                    }

                    Text {
                        attr {
                            text("手机号登录")
                            fontSize(17f)
                            fontWeightMedium()
                            color(Color.BLACK)
                        }
                    }
                }

                // Bottom spring
                View {
                    // Takes up the leftover column height, which keeps the image and button near
                    // the top instead of centred.
                    attr {
                        flex(1f)
                    }
                }
            }

            // Agreement row — fixed at bottom
            View {
                attr {
                    // Adds the bottom safe-area inset so the row sits 42 units above it. For
                    // example, an inset of 34 gives a margin of 76.
                    marginBottom(pagerData.safeAreaInsets.bottom + 42f)
                    flexDirectionRow()
                    alignItemsCenter()
                    justifyContentCenter()
                    paddingLeft(32f)
                    paddingRight(32f)
                }
                event {
                }

                // Checkbox — only this area toggles selection
                View {
                    attr {
                        width(20f)
                        height(30f)
                        alignItemsCenter()
                        justifyContentCenter()
                    }
                    event {
                        click {
                            // Each tap flips the flag and then calls saveCheckboxState.
                            checkboxChecked = !checkboxChecked
                            saveCheckboxState()
                        }
                    }
                    Image {
                        attr {
                            width(20f)
                            height(20f)
                            // The image is picked from checkboxChecked each time this attr is
                            // evaluated, so it follows the observable.
                            src(
                                if (checkboxChecked) ImageUri.commonAssets("checkbox_login_checked.png")
                                else ImageUri.commonAssets("checkbox_login_unchecked.png")
                            )
                            resizeContain()
                        }
                    }
                }

                // Agreement text (no click toggle)
                Text {
                    attr {
                        marginLeft(5f)
                        text("已阅读并同意")
                        fontSize(12f)
                        color(Color(0xCCFFFFFF))
                    }
                }
                Text {
                    attr {
                        text(" 用户服务协议 ")
                        fontSize(12f)
                        color(Color(0xFFA5BEE6))
                    }
                    event {
                        // Opens the user agreement web view. Tapping this link does not change the
                        // checkbox.
                        click { openUserAgreement() }
                    }
                }
                Text {
                    attr {
                        text("和")
                        fontSize(12f)
                        color(Color(0xCCFFFFFF))
                    }
                }
                Text {
                    attr {
                        text(" 隐私政策 ")
                        fontSize(12f)
                        color(Color(0xFFA5BEE6))
                    }
                    event {
                        click { openPrivacyPolicy() }
                    }
                }
            }

            // Every callback closes the dialog except the two link callbacks, which open the
            // agreement pages and leave it visible.
            LoginAgreementDialog(
                visible = { showAgreementDialog },
                onAgreeClick = {
                    // 协议弹窗确认 — 选中协议并立即跳转登录页
                    checkboxChecked = true
                    saveCheckboxState()
                    showAgreementDialog = false
                    proceedToLogin()
                },
                onDisagreeClick = {
                    // 恢复未选中
                    checkboxChecked = false
                    saveCheckboxState()
                    showAgreementDialog = false
                },
                onUserAgreementClick = {
                    openUserAgreement()
                },
                onPrivacyPolicyClick = {
                    openPrivacyPolicy()
                },
                onDismiss = {
                    // Dismiss — just close, don't change checkbox
                    showAgreementDialog = false
                },
            )
        }
    }

    /**
     * Example: if the box is unchecked, a tap sets showAgreementDialog and no navigation happens.
     * The user then taps agree, which checks the box and calls proceedToLogin. Any later tap
     * navigates directly.
     */
    private fun onLoginButtonClick() {
        if (checkboxChecked) {
            proceedToLogin()
            return
        }
        // 未勾选协议时弹出协议弹窗
        showAgreementDialog = true
    }

    /**
     * Opens the page registered as "phone_code_login" and passes lightStatusBar false as its only
     * parameter.
     */
    private fun proceedToLogin() {
        val router = acquireModule<RouterModule>(RouterModule.MODULE_NAME)
        val params = JSONObject()
        params.put("lightStatusBar", false)
        router.openPage("phone_code_login", params)
    }

    private fun openUserAgreement() {
        // jumpToWebView，URL + 标题参数
        bridge.jumpToWebView("/m/settings/user-agreement", "用户服务协议", null)
    }

    private fun openPrivacyPolicy() {
        // Works like openUserAgreement, with the privacy policy path and title.
        bridge.jumpToWebView("/m/settings/privacy-policy", "隐私政策", null)
    }

    private fun saveCheckboxState() {
        // 勾选状态不写入存储
    }

    companion object
}
