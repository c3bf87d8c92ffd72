/*
 * Renders the collapsed info panel that sits over an artwork: a bottom-anchored gradient panel
 * with an optional nickname line, an optional reference-image thumbnail, a two-line caption and an
 * optional make-same button. Display values come either from updateCollapsedInfo or, when those
 * are blank, from the attr. They are held in observable fields so that reactive blocks reading
 * them can pick up changes. Taps on the caption area or the button are only forwarded to the
 * nullable callbacks on the event object. The top-level helpers normalise the nickname and choose
 * the preview text, and ArtworkInfoDrawer adds the view to a container.
 */
package com.miravik.kuikly.shared.components.artwork

import com.miravik.kuikly.shared.components.common.InlineExpandableText
import com.miravik.kuikly.shared.components.common.ReferencePreviewImage
import com.miravik.kuikly.shared.model.ArtworkDetailEnterSource
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.base.ViewContainer

/**
 * 作品信息抽屉（收起态 15px，字重 500）
 */
class ArtworkInfoDrawerView : ComposeView<ArtworkInfoDrawerViewAttr, ArtworkInfoDrawerViewEvent>() {

    /** 展示字段由 updateCollapsedInfo 推入组件。 */
    private var descriptionInternal by observable(ObservableThreadSafetyMode.NONE, "")
    /**
     * Read only as the fallback argument of collapsedPreviewText, so the prompt text is used only
     * when the description-based text decodes to blank.
     */
    private var promptTextInternal by observable(ObservableThreadSafetyMode.NONE, "")
    private var taskTypeInternal by observable(ObservableThreadSafetyMode.NONE, "")
    /**
     * Blank means effectiveI2vUrl falls back to attr.i2vReferImageUrl, so pushing an empty string
     * restores the attr value.
     */
    private var i2vUrlInternal by observable(ObservableThreadSafetyMode.NONE, "")

    /**
     * Observable copy of attr.showMakeSameButton that the button's vif reads; it is assigned both
     * in viewDidLoad and at the start of body.
     */
    private var shouldShowMakeSameButton by observable(ObservableThreadSafetyMode.NONE, false)

    override fun createEvent(): ArtworkInfoDrawerViewEvent = ArtworkInfoDrawerViewEvent()

    override fun createAttr(): ArtworkInfoDrawerViewAttr = ArtworkInfoDrawerViewAttr()

    override fun viewDidLoad() {
        super.viewDidLoad()
        // Copies the attr flag once loading has finished, in addition to the copy made in body.
        shouldShowMakeSameButton = attr.showMakeSameButton
    }

    /**
     * Overwrites all four pushed fields together without validation; a blank argument does not
     * clear the display but makes that one field fall back to its attr counterpart.
     */
    internal fun updateCollapsedInfo(
        description: String,
        promptText: String,
        taskType: String,
        i2vReferImageUrl: String
    ) {
        descriptionInternal = description
        promptTextInternal = promptText
        taskTypeInternal = taskType
        i2vUrlInternal = i2vReferImageUrl
    }

    /**
     * Example: descriptionInternal is "" and attr.description is "A", so the primary text is "A";
     * only when the decoded primary is blank does the prompt value take over.
     */
    private val collapsedPreviewText: String
        get() = artworkCollapsedPreviewText(
            descriptionInternal.ifBlank { attr.description },
            promptTextInternal.ifBlank { attr.promptText }
        )

    /**
     * True for either of the two inspiration enter sources; in that case the nickname line is left
     * out.
     */
    private val isInspirationList: Boolean
        get() = attr.enterSource == ArtworkDetailEnterSource.INSPIRATION_OLD.value ||
                attr.enterSource == ArtworkDetailEnterSource.INSPIRATION_LIST.value

    private val effectiveI2vUrl: String
        get() = i2vUrlInternal.ifBlank { attr.i2vReferImageUrl }

    override fun body(): ViewBuilder {
        // Refreshes the observable flag from attr each time the body builder is created.
        shouldShowMakeSameButton = attr.showMakeSameButton
        val ctx = this
        return {
            View {
                attr {
                    // The outer height is 100 when visible and 0 otherwise; the panel inside is
                    // absolutely positioned against this box's bottom edge.
                    height(if (ctx.attr.visible) 100f else 0f)
                }

                // When not visible, nothing inside this block is built, so the nickname,
                // thumbnail, caption and button are all absent.
                vif({ ctx.attr.visible }) {
                    View {
                        attr {
                            positionAbsolute()
                            left(0f)
                            right(0f)
                            bottom(0f)
                            zIndex(9)
                            padding(16f, 16f, 42f, 16f)
                            // Fades from fully transparent black at the top to opaque black at the
                            // bottom, behind the white text.
                            backgroundLinearGradient(
                                Direction.TO_BOTTOM,
                                ColorStop(Color(0, 0, 0, 0f), 0f),
                                ColorStop(Color(0, 0, 0, 1f), 1f)
                            )
                            flexDirectionColumn()
                            justifyContentFlexEnd()
                            // attr.uiOpacity applies to the whole panel, including its children.
                            opacity(ctx.attr.uiOpacity)
                        }

                        // The normalised nickname is computed here and again for the text.
                        // Example: "  bob " becomes "@bob"; a name made only of spaces becomes ""
                        // and hides the line.
                        vif({ !ctx.isInspirationList && ctx.attr.nickName.artworkDisplayNickName().isNotBlank() }) {
                            Text {
                                attr {
                                    text(ctx.attr.nickName.artworkDisplayNickName())
                                    fontSize(15f)
                                    fontWeightMedium()
                                    lineHeight(21.75f)
                                    color(Color.WHITE)
                                    lines(1)
                                    marginBottom(8f)
                                }
                            }
                        }

                        View {
                            attr {
                                flexDirectionRow()
                                alignItemsCenter()
                                // The 48 minimum matches the thumbnail container's height and the
                                // caption's own minimum height.
                                minHeight(48f)
                            }

                            // Uses the same pushed-or-attr fallback as the image source, so the
                            // thumbnail appears only when one of the two URLs is non-blank.
                            vif({ ctx.effectiveI2vUrl.isNotBlank() }) {
                                View {
                                    attr {
                                        width(44f)
                                        height(48f)
                                        marginRight(8f)
                                        justifyContentCenter()
                                    }
                                    // Image, dark gradient and label share the same 44 by 44
                                    // absolute box; later siblings sit above earlier ones, so the
                                    // label appears over the shaded image.
                                    ReferencePreviewImage {
                                        attr {
                                            positionAbsolute()
                                            left(0f)
                                            // A 44 square at bottom 2 inside a 48-high box leaves
                                            // 2 units above and below it.
                                            bottom(2f)
                                            src(ctx.effectiveI2vUrl)
                                            size(44f, 44f)
                                            borderRadius(8f)
                                        }
                                    }
                                    View {
                                        attr {
                                            positionAbsolute()
                                            left(0f)
                                            bottom(2f)
                                            size(44f, 44f)
                                            borderRadius(8f)
                                            backgroundLinearGradient(
                                                Direction.TO_BOTTOM,
                                                ColorStop(Color(0, 0, 0, 0f), 0f),
                                                ColorStop(Color(0, 0, 0, 0.6f), 1f)
                                            )
                                        }
                                    }
                                    View {
                                        attr {
                                            positionAbsolute()
                                            left(0f)
                                            bottom(2f)
                                            size(44f, 44f)
                                            justifyContentFlexEnd()
                                            alignItemsCenter()
                                        }
                                        Text {
                                            attr {
                                                text("参考图")
                                                fontSize(10f)
                                                lineHeight(16f)
                                                color(Color(255, 255, 255, 0.8f))
                                            }
                                        }
                                    }
                                }
                            }

                            View {
                                attr {
                                    flex(1f)
                                    // minWidth 0 lets this flexible column shrink below its
                                    // content width, leaving room for the fixed 108-wide button
                                    // instead of pushing it out.
                                    minWidth(0f)
                                    justifyContentCenter()
                                    marginRight(16f)
                                }

                                // Blank preview text removes the whole caption block, including
                                // its tap target.
                                vif({ ctx.collapsedPreviewText.isNotBlank() }) {
                                    View {
                                        attr {
                                            flex(1f)
                                            minWidth(0f)
                                            justifyContentCenter()
                                        }
                                        event {
                                            click {
                                                println("[ArtworkInfoDrawer] 灵感列表-点击文案区域展开")
                                                // Both the wrapper and the text below call
                                                // onExpandRequest; with no handler set, the safe
                                                // call makes the tap do nothing.
                                                ctx.event.onExpandRequest?.invoke()
                                            }
                                        }
                                        InlineExpandableText {
                                            attr {
                                                flex(1f)
                                                minWidth(0f)
                                                minHeight(48f)
                                                text(ctx.collapsedPreviewText)
                                                collapsedLines(2)
                                                // This view always passes the collapsed state;
                                                // expansion is only signalled upwards through
                                                // onExpandRequest.
                                                expanded(false)
                                                expandText("展开")
                                                collapseText("收起")
                                                alwaysShowAction(true)
                                                manualToggle(true)
                                                singleLineVerticalCenter(true)
                                                fontSize(15f)
                                                lineHeight(24f)
                                                actionSpacing(8f)
                                                textColor(Color.WHITE)
                                                actionColor(Color(255, 255, 255, 0.6f))
                                            }
                                            event {
                                                click {
                                                    println("[ArtworkInfoDrawer] 灵感列表-点击文案展开")
                                                    ctx.event.onExpandRequest?.invoke()
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // Reads the observable copy rather than attr directly.
                            vif({ ctx.shouldShowMakeSameButton }) {
                                View {
                                    attr {
                                        width(108f)
                                        height(44f)
                                        alignItemsCenter()
                                        justifyContentCenter()
                                    }
                                    View {
                                        attr {
                                            width(108f)
                                            height(44f)
                                            borderRadius(12f)
                                            backgroundColor(Color.WHITE)
                                            alignItemsCenter()
                                            justifyContentCenter()
                                        }
                                        event {
                                            click {
                                                println("[ArtworkInfoDrawer] 点击做同款(收起态)")
                                                // Forwards the tap to onCreateSimilar if a handler
                                                // is set; nothing else happens here.
                                                ctx.event.onCreateSimilar?.invoke()
                                            }
                                        }
                                        Text {
                                            attr {
                                                text("做同款")
                                                fontSize(15f)
                                                fontWeightMedium()
                                                lineHeight(21.75f)
                                                color(Color(0xFF111111))
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

internal fun String.artworkDisplayNickName(): String {
    val trimmed = trim()
    if (trimmed.isBlank()) return ""
    return if (trimmed.startsWith("@")) trimmed else "@$trimmed"
}

/**
 * Single point through which both preview candidates are decoded before the blank checks.
 */
private fun artworkCollapsedDisplayText(rawContent: String): String = rawContent.decodeArtworkDisplayText()

/**
 * Returns the decoded primary text if it is not blank, otherwise the decoded fallback, which may
 * itself be blank. Example: primary "  " and fallback "hi" give the decoded form of "hi".
 */
internal fun artworkCollapsedPreviewText(primaryText: String, fallbackText: String): String {
    val normalizedPrimary = artworkCollapsedDisplayText(primaryText)
    if (normalizedPrimary.isNotBlank()) {
        return normalizedPrimary
    }
    return artworkCollapsedDisplayText(fallbackText)
}

/**
 * Each call creates a new drawer view and applies init to it through addChild.
 */
fun ViewContainer<*, *>.ArtworkInfoDrawer(init: ArtworkInfoDrawerView.() -> Unit) {
    addChild(ArtworkInfoDrawerView(), init)
}
