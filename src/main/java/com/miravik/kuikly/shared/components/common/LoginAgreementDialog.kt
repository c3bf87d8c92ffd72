/*
 * Builds a modal login-agreement dialog over a dimmed full-window backdrop. It shows a title, a
 * sentence whose two linked phrases open the user agreement and the privacy policy, and Disagree
 * and Agree-and-login buttons. LoginAgreementDialog sets up the AlertDialog shell and passes the
 * four click callbacks to the private LoginAgreementDialogContent, which lays out the card. No
 * state is held here: whether the dialog shows comes from calling visible, and every tap goes to a
 * caller-supplied callback, so the caller must change what visible returns for the dialog to open
 * or close.
 */
package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.views.AlertDialog
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.RichText
import com.tencent.kuikly.core.views.Span
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * 登录协议确认对话框Kotlin扩展函数
 */
fun ViewContainer<*, *>.LoginAgreementDialog(
    visible: () -> Boolean,
    onAgreeClick: () -> Unit,
    onDisagreeClick: () -> Unit,
    onUserAgreementClick: () -> Unit,
    onPrivacyPolicyClick: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog {
        attr {
            // visible is called here, inside attr, rather than being captured as a fixed Boolean
            // when LoginAgreementDialog is invoked.
            showAlert(visible())

            // 标记为全屏弹窗
            inWindow(true)

            // 添加黑色半透明遮罩层
            customBackgroundView {
                View {
                    attr {
                        absolutePositionAllZero()  // 覆盖全屏
                        backgroundColor(Color(0x80000000))  // 50%黑色遮罩 (0x80 = 128/255 ≈ 50%)
                    }
                }
            }

            // 自定义内容视图
            customContentView {
                LoginAgreementDialogContent(
                    onAgreeClick = onAgreeClick,
                    onDisagreeClick = onDisagreeClick,
                    onUserAgreementClick = onUserAgreementClick,
                    onPrivacyPolicyClick = onPrivacyPolicyClick
                )
            }
        }
        event {
            willDismiss {
                // This only forwards the dismissal, since this function keeps no visibility flag
                // of its own to reset.
                onDismiss()
            }
        }
    }
}

/**
 * 登录对话框内容视图
 */
private fun ViewContainer<*, *>.LoginAgreementDialogContent(
    onAgreeClick: () -> Unit,
    onDisagreeClick: () -> Unit,
    onUserAgreementClick: () -> Unit,
    onPrivacyPolicyClick: () -> Unit
) {
    View {
        attr {
            // A width of 294 minus 24 padding on each side leaves 246 for the children, which is
            // why the button row below is 246 wide.
            width(294f)
            padding(24f)
            flexDirectionColumn()
            alignItemsCenter()
            borderRadius(12f)
        }

        // 背景图片
        Image {
            attr {
                src(ImageUri.commonAssets("dialog_modal_bg.png"))
                // The image is stretched to all four edges of the card and declared before the
                // title, so the text and buttons sit on top of it.
                absolutePositionAllZero()
                resizeCover()
            }
        }

        // 标题
        Text {
            attr {
                text("用户服务协议及隐私政策")
                fontSize(17f)
                fontWeightMedium()
                color(Color.WHITE)
                textAlignCenter()
                marginBottom(8f)
            }
        }

        // 协议文字
        RichText {
            attr {
                fontSize(15f)
                textAlignCenter()
                lineHeight(26f)
                // With 21 on each side, the agreement sentence wraps within 246 − 42 = 204.
                marginLeft(21f)
                marginRight(21f)
                marginBottom(24f)
            }

            Span {
                text("已阅读并同意 ")
                // Alpha 0x99 = 153/255 gives about 60% white for the plain connecting text, while
                // the two links use a fully opaque colour.
                color(Color(0x99FFFFFF))
            }

            Span {
                text("用户服务协议")
                color(Color(0xFFA5BEE6))
                // Only the two link spans respond to taps, and the plain connecting spans have no
                // handler.
                click {
                    onUserAgreementClick()
                }
            }

            Span {
                text(" 和 ")
                color(Color(0x99FFFFFF))
            }

            Span {
                text("隐私政策")
                color(Color(0xFFA5BEE6))
                click {
                    onPrivacyPolicyClick()
                }
            }
        }

        // 按钮
        View {
            attr {
                flexDirectionRow()
                width(246f)
                height(44f)
            }

            // 不同意按钮
            View {
                attr {
                    // Both buttons use flex 1, so after this 8 margin each gets (246 − 8) / 2 =
                    // 119 of width.
                    flex(1f)
                    height(44f)
                    marginRight(8f)
                    borderRadius(8f)
                    alignItemsCenter()
                    justifyContentCenter()
                }
                event {
                    click {
                        onDisagreeClick()
                    }
                }

                // 按钮背景
                Image {
                    attr {
                        src(ImageUri.commonAssets("dialog_modal_button_secondary_bg.png"))
                        absolutePositionAllZero()
                        resizeCover()
                    }
                }
                Text {
                    attr {
                        text("不同意")
                        fontSize(15f)
                        // Alpha 0xCC = 204/255 gives about 80% white, softer than the opaque dark
                        // label on the white Agree button.
                        color(Color(0xCCFFFFFF))
                        textAlignCenter()
                    }
                }
            }

            // 同意并登录按钮
            View {
                attr {
                    flex(1f)
                    height(44f)
                    borderRadius(8f)
                    backgroundColor(Color.WHITE)
                    alignItemsCenter()
                    justifyContentCenter()
                }
                event {
                    click {
                        onAgreeClick()
                    }
                }
                Text {
                    attr {
                        text("同意并登录")
                        fontSize(15f)
                        fontWeightMedium()
                        color(Color(0xFF111111))
                        textAlignCenter()
                    }
                }
            }
        }
    }
}
