/*
 * Draws a full-screen modal for voice input as an extension on a view container, driven by the
 * caller's getter lambdas so its conditional and bound blocks can read them again when the state
 * behind them changes. Inside a dark card it picks one of three bodies: a retry panel when
 * recognition finished with no text, a prompt while the text is still empty, or the live
 * transcript in a fixed-height scroller that is pushed to its bottom as the text grows. A spinner
 * and a volume-driven animation bar can appear beside the body. Below the card sit cancel and
 * confirm circles, and confirm acts only once the caller reports it ready. The only state the
 * function keeps is a reference to the transcript scroller, which a binding uses to set the scroll
 * offset.
 */
package com.miravik.kuikly.shared.pages.creation

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.Translate
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.ActivityIndicator
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.PAG
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.ScrollerView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import kotlin.math.ceil
import kotlin.math.max

/**
 * Every argument is a getter or a callback rather than a plain value, so the vif and vbind blocks
 * can call it again on change; the three callbacks are invoked only from taps on the retry, cancel
 * and confirm controls.
 */
fun ViewContainer<*, *>.VoiceInputDialog(
    visible: () -> Boolean,
    voiceText: () -> String,
    isListening: () -> Boolean,
    isLoading: () -> Boolean,
    isFinished: () -> Boolean,
    isConfirmReady: () -> Boolean,
    animationTick: () -> Any?,
    voiceVolume: () -> Number,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    onRetry: () -> Unit,
) {
    // Nothing is built while visible returns false; the whole overlay is created and removed as
    // one unit.
    vif(visible) {
        View {
            attr {
                positionAbsolute()
                left(0f)
                top(0f)
                right(0f)
                bottom(0f)
                backgroundColor(Color(0x80000000))
                alignItemsCenter()
                justifyContentCenter()
            }
            // The empty click handler absorbs taps on the dimmed backdrop, so they neither reach
            // views beneath nor close the dialog; only the cancel circle calls onCancel.
            event { click { } }

            View {
                attr {
                    flexDirectionColumn()
                    alignItemsCenter()
                }

                View {
                    attr {
                        val dialogWidth = getPager().pageData.pageViewWidth
                        // The card spans the page width minus 24 on each side, e.g. 327 on a
                        // 375-wide page; on a page narrower than 48 the width floors at 0 instead
                        // of going negative.
                        val contentWidth = (dialogWidth - 48f).coerceAtLeast(0f)
                        width(contentWidth)
                        // Height is fixed, so the failure panel, the prompt, the spinner and the
                        // bottom-anchored volume bar must all fit inside it.
                        height(252f)
                        padding(top = 40f, left = 24f, right = 24f, bottom = 36f)
                        flexDirectionColumn()
                        alignItemsCenter()
                        borderRadius(12f)
                        backgroundColor(Color(0xFF2C2C2C))
                    }

                    // Width left after the card's 24 margins and its 24 horizontal paddings, e.g.
                    // 375 − 96 = 279; it is not clamped here, so each use applies coerceAtLeast.
                    val innerWidth = getPager().pageData.pageViewWidth - 48f - 48f
                    // Filled by the Scroller's ref callback further down; the auto-scroll binding
                    // reads it and skips scrolling while it is still null.
                    var scroller: ScrollerView<*, *>? = null

                    // Failure case: recognition finished but produced no text. This test must come
                    // first, because the velse branch below also checks for empty text and would
                    // otherwise show the listening prompt after a failed attempt.
                    vif({ isFinished() && voiceText().isEmpty() }) {
                        View {
                            attr {
                                width(innerWidth.coerceAtLeast(0f))
                                flexDirectionColumn()
                                alignItemsCenter()
                                // flex(1) makes the panel fill the card's remaining height, so the
                                // spacer below can push the retry button down.
                                flex(1f)
                            }

                            Text {
                                attr {
                                    text("\u672a\u80fd\u8bc6\u522b\uff0c\u8bf7\u70b9\u51fb\u6309\u94ae\u91cd\u8bd5")
                                    fontFamily("PingFang SC")
                                    fontSize(17f)
                                    lineHeight(24f)
                                    fontWeightMedium()
                                    color(Color(0xFFFA6464))
                                    textAlignCenter()
                                }
                            }

                            Text {
                                attr {
                                    text("\u4f60\u53ef\u4ee5\u8fd9\u6837\u8bf4\uff1a\u751f\u6210\u8425\u9500\u611f\u6d77\u62a5\uff0c\u4e3b\u6807\u9898\u662f'\u52b2\u7206\u6298\u6263\uff0c\u72c2\u6b22\u5f00\u542f'")
                                    marginTop(8f)
                                    fontFamily("PingFang SC")
                                    fontSize(15f)
                                    fontWeight400()
                                    color(Color(0x99FFFFFF))
                                    textAlignCenter()
                                }
                            }

                            // Spacer that takes the free vertical space, keeping the retry button
                            // at the bottom of the card whatever the height of the texts above it.
                            View {
                                attr {
                                    flex(1f)
                                }
                            }

                            View {
                                attr {
                                    marginBottom(24f)
                                    width(114f)
                                    height(44f)
                                    borderRadius(12f)
                                    backgroundColor(Color.WHITE)
                                    flexDirectionRow()
                                    alignItemsCenter()
                                    justifyContentCenter()
                                }
                                event {
                                    // The dialog changes no state itself on retry; it waits for
                                    // the caller's getters to report new values.
                                    click { onRetry() }
                                }

                                Image {
                                    attr {
                                        width(18f)
                                        height(18f)
                                        src(generationAsset("voice_input_black.png"))
                                        resizeContain()
                                    }
                                }

                                Text {
                                    attr {
                                        marginLeft(6f)
                                        text("\u8bed\u97f3\u8f93\u5165")
                                        fontFamily("PingFang SC")
                                        fontSize(15f)
                                        fontWeightMedium()
                                        color(Color(0xFF111111))
                                    }
                                }
                            }
                        }
                    }

                    velse {
                        // Not a failure and nothing recognised yet: show the prompt texts instead
                        // of an empty scroller.
                        vif({ voiceText().isEmpty() }) {
                            View {
                                attr {
                                    width(innerWidth.coerceAtLeast(0f))
                                    flexDirectionColumn()
                                    alignItemsCenter()
                                }

                                Text {
                                    attr {
                                        text("\u8bf7\u8bf4\uff0c\u6211\u5728\u8046\u542c")
                                        fontFamily("PingFang SC")
                                        fontSize(17f)
                                        lineHeight(24f)
                                        fontWeightMedium()
                                        color(Color.WHITE)
                                        textAlignCenter()
                                    }
                                }

                                Text {
                                    attr {
                                        text("\u4f60\u53ef\u4ee5\u8fd9\u6837\u8bf4\uff1a\u751f\u6210\u8425\u9500\u611f\u6d77\u62a5\uff0c\u4e3b\u6807\u9898\u662f'\u52b2\u7206\u6298\u6263\uff0c\u72c2\u6b22\u5f00\u542f'")
                                        marginTop(8f)
                                        fontFamily("PingFang SC")
                                        fontSize(15f)
                                        fontWeight400()
                                        color(Color(0x99FFFFFF))
                                        textAlignCenter()
                                    }
                                }
                            }
                        }

                        velse {
                            View {
                                attr {
                                    width(innerWidth.coerceAtLeast(0f))
                                }

                                // 跟随语音输入实时滚动（自动吸底）
                                vbind({ voiceText() }) {
                                    // Runs again whenever voiceText changes. On the first pass the
                                    // Scroller below has not been created yet, so scroller is null
                                    // and the block returns without scrolling.
                                    val textContent = voiceText()
                                    val currentScroller = scroller ?: return@vbind

                                    if (textContent.isNotEmpty()) {
                                        val viewportWidth = innerWidth.coerceAtLeast(0f)
                                        // Height is estimated by assuming each character is about
                                        // 17 wide, the font size, with at least one character per
                                        // line. For example, width 279 gives about 16.4 characters
                                        // per line, so 100 characters become ceil(6.09) = 7 lines
                                        // of 24, i.e. 168 high. Subtracting the 120-high viewport
                                        // gives an offset of 48, which brings the last line into
                                        // view. A 50-character text gives 4 lines, 96 high, and an
                                        // offset of 0.
                                        val estimatedCharsPerLine = max(1f, viewportWidth / 17f)
                                        val estimatedLines = ceil(textContent.length.toDouble() / estimatedCharsPerLine).toFloat()
                                        val textHeight = estimatedLines * 24f
                                        val maxOffset = maxOf(0f, textHeight - 120f)
                                        // The false argument sets the offset directly without
                                        // animating it.
                                        currentScroller.setContentOffset(0f, maxOffset, false)
                                    }
                                }

                                Scroller {
                                    ref {
                                        // Keeps the created view so the binding above can scroll
                                        // it.
                                        scroller = it.view
                                    }

                                    attr {
                                        width(innerWidth.coerceAtLeast(0f))
                                        // Matches the 120 subtracted in the scroll estimate;
                                        // changing one without the other misplaces the bottom of
                                        // the text.
                                        height(120f)
                                        bouncesEnable(false)
                                        showScrollerIndicator(false)
                                    }

                                    Text {
                                        attr {
                                            width(innerWidth.coerceAtLeast(0f))
                                            // Font size 17 and line height 24 here are the figures
                                            // the scroll estimate above relies on.
                                            text(voiceText())
                                            fontFamily("PingFang SC")
                                            fontSize(17f)
                                            lineHeight(24f)
                                            fontWeightMedium()
                                            color(Color.WHITE)
                                            textAlignCenter()
                                        }
                                    }
                                }
                            }
                        }

                        // The spinner and the volume bar exclude neither each other nor the body.
                        // Each appears whenever its getter is true, as long as the failure panel
                        // is not shown.
                        vif(isLoading) {
                            ActivityIndicator {
                                attr {
                                    marginTop(24f)
                                    isGrayStyle(false)
                                }
                            }
                        }

                        vif(isListening) {
                            View {
                                attr {
                                    // Positioned absolutely against the card with 24 insets, so
                                    // the strip's width equals innerWidth and it overlays the
                                    // bottom of the card instead of taking layout space.
                                    positionAbsolute()
                                    left(24f)
                                    right(24f)
                                    bottom(24f)
                                    height(44f)
                                }

                                PAG {
                                    attr {
                                        // A left inset of 58 plus a width of innerWidth − 116
                                        // leaves 58 on each side, centring the bar horizontally.
                                        val barWidth = (innerWidth - 116f).coerceAtLeast(0f)
                                        val volume = voiceVolume().toFloat()
                                        // Volume is clamped to 50..80 and mapped linearly onto a
                                        // height of 10..44, which is then centred in the 44-high
                                        // strip. For example, volume 65 gives ratio 0.5, height 27
                                        // and top 8.5. Anything at or below 50 gives height 10 at
                                        // top 17, and anything at or above 80 fills the strip at
                                        // top 0.
                                        val clamped = volume.coerceIn(50f, 80f)
                                        val ratio = (clamped - 50f) / 30f
                                        val barHeight = 10f + ratio * 34f
                                        positionAbsolute()
                                        left(58f)
                                        top((44f - barHeight) / 2f)
                                        width(barWidth)
                                        height(barHeight)
                                        src(generationAsset("voice_volume_ani.pag"))
                                        repeatCount(0)
                                        scaleModeStretch()
                                    }
                                }
                            }
                        }
                    }
                }

                // Same value as innerWidth, recomputed here because innerWidth is local to the
                // card's builder.
                val contentWidth = (getPager().pageData.pageViewWidth - 48f - 48f).coerceAtLeast(0f)
                val actionCircleOffset = 22f
                // Both circles start at left 0 and are shifted sideways so their centres land at
                // one third and two thirds of the row; 22 is half of their 44 width. For example,
                // width 279 gives offsets 71 and 164, with centres at 93 and 186.
                val cancelOffset = contentWidth / 3f - actionCircleOffset
                val confirmOffset = 2f * contentWidth / 3f - actionCircleOffset

                View {
                    attr {
                        marginTop(48f)
                        width(contentWidth)
                        height(44f)
                    }

                    View {
                        attr {
                            positionAbsolute()
                            left(0f)
                            top(0f)
                            width(44f)
                            height(44f)
                            borderRadius(22f)
                            backgroundColor(Color(255, 255, 255, 0.12f))
                            alignItemsCenter()
                            justifyContentCenter()
                            transform(Translate(0f, 0f, cancelOffset))
                        }
                        event {
                            click { onCancel() }
                        }
                        Image {
                            attr {
                                width(20f)
                                height(20f)
                                src(generationAsset("close.png"))
                                resizeContain()
                            }
                        }
                    }

                    View {
                        attr {
                            positionAbsolute()
                            left(0f)
                            top(0f)
                            width(44f)
                            height(44f)
                            borderRadius(22f)
                            backgroundColor(Color(255, 255, 255, 0.12f))
                            alignItemsCenter()
                            justifyContentCenter()
                            transform(Translate(0f, 0f, confirmOffset))
                        }
                        event {
                            // Taps are ignored until isConfirmReady returns true, though the
                            // button looks the same either way.
                            click { if (isConfirmReady()) onConfirm() }
                        }
                        Image {
                            attr {
                                width(24f)
                                height(24f)
                                src(generationAsset("voice_done.png"))
                                resizeContain()
                            }
                        }
                    }
                }
            }
        }
    }
}
