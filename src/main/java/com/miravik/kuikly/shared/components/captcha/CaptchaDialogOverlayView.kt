/*
 * Draws a full-screen captcha overlay whose visibility and loading state live in observable
 * fields, so the vif blocks in body re-evaluate whenever show or dismiss changes them. show,
 * reached through the attr's htmlFile setter, resets ready and makes the overlay visible. The
 * native web view then reports ready, which hides the spinner and reveals the page. A result is
 * passed to the caller before dismiss hides everything, while a backdrop tap dismisses only during
 * loading.
 */
package com.miravik.kuikly.shared.components.captcha

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.ActivityIndicator
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

class CaptchaDialogOverlayView : ComposeView<CaptchaDialogOverlayAttr, CaptchaDialogOverlayEvent>() {
    /**
     * When false, vif removes the whole overlay from the tree.
     */
    private var visible by observable(ObservableThreadSafetyMode.NONE, false)
    /**
     * False from show until the web view fires onCaptchaReady; it gates the spinner, the web
     * view's visibility and backdrop dismissal.
     */
    private var ready by observable(ObservableThreadSafetyMode.NONE, false)
    /**
     * Sent to the web view's htmlFile attribute; its starting value matches the attr's default.
     */
    private var htmlFile by observable(ObservableThreadSafetyMode.NONE, "slide_index.html")

    override fun createAttr(): CaptchaDialogOverlayAttr = CaptchaDialogOverlayAttr(this)

    override fun createEvent(): CaptchaDialogOverlayEvent = CaptchaDialogOverlayEvent()

    internal fun show(file: String) {
        println("[CaptchaOverlay] show() called, visible=$visible, ready=$ready")
        // Clearing ready before visible is set makes the overlay open in its loading state, even
        // after an earlier captcha had finished loading.
        htmlFile = file
        ready = false
        visible = true
        println("[CaptchaOverlay] show() done, visible=$visible, ready=$ready")
    }

    internal fun dismiss() {
        println("[CaptchaOverlay] dismiss() called, visible=$visible")
        visible = false
        ready = false
        println("[CaptchaOverlay] dismiss() done, visible=$visible")
    }

    override fun body(): ViewBuilder {
        val ctx = this
        // Read once when body builds, so the sizes below do not follow later page size changes.
        val pageWidth = pager.pageData.pageViewWidth
        val pageHeight = pager.pageData.pageViewHeight
        // Leaves 30 on each side: a 390-wide page gives a 330-wide web view, and a page narrower
        // than 60 gives 0 instead of a negative width.
        val webViewWidth = (pageWidth - 60f).coerceAtLeast(0f)
        return {
            println("[CaptchaOverlay] body() evaluated, visible=${ctx.visible}, ready=${ctx.ready}")
            vif({ ctx.visible }) {
                // Full-screen overlay container
                View {
                    attr {
                        positionAbsolute()
                        top(0f)
                        left(0f)
                        right(0f)
                        bottom(0f)
                        zIndex(1000)
                        justifyContentCenter()
                        alignItemsCenter()
                    }
                    // Backdrop
                    View {
                        attr {
                            positionAbsolute()
                            top(0f)
                            left(0f)
                            right(0f)
                            bottom(0f)
                            backgroundColor(Color(0x33000000))
                        }
                        event {
                            click {
                                // Once the captcha is ready, backdrop taps are ignored; before
                                // that, local state is hidden first and then the caller's
                                // onDismiss runs.
                                if (!ctx.ready) {
                                    ctx.dismiss()
                                    ctx.event.onDismiss?.invoke()
                                }
                            }
                        }
                    }
                    // WebView container - always present, hidden during loading
                    View {
                        attr {
                            width(webViewWidth)
                            height(pageHeight)
                        }
                        CaptchaWebView {
                            attr {
                                width(webViewWidth)
                                height(pageHeight)
                                htmlFile(ctx.htmlFile)
                                // Hiding the web view instead of removing it lets the page load
                                // and fire onCaptchaReady while the spinner covers it.
                                webViewVisible(ctx.ready)
                            }
                            event {
                                onCaptchaReady {
                                    println("[CaptchaOverlay] onCaptchaReady")
                                    // Setting ready removes the spinner and shows the web view
                                    // before the caller's callback runs.
                                    ctx.ready = true
                                    ctx.event.onCaptchaReady?.invoke()
                                }
                                onCaptchaResult { result ->
                                    println("[CaptchaOverlay] onCaptchaResult: $result")
                                    // The caller gets the result first, and dismiss then hides the
                                    // overlay; onDismiss is not called on this path.
                                    ctx.event.onCaptchaResult?.invoke(result)
                                    ctx.dismiss()
                                }
                            }
                        }
                    }
                    // Loading spinner on top of the WebView
                    vif({ !ctx.ready }) {
                        View {
                            attr {
                                positionAbsolute()
                                top(0f)
                                left(0f)
                                right(0f)
                                bottom(0f)
                                zIndex(1)
                                justifyContentCenter()
                                alignItemsCenter()
                                flexDirectionColumn()
                            }
                            ActivityIndicator {
                                attr {
                                    isGrayStyle(false)
                                }
                            }
                            Text {
                                attr {
                                    text("")
                                    fontSize(14f)
                                    color(Color(0xCCFFFFFF))
                                    marginTop(12f)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
