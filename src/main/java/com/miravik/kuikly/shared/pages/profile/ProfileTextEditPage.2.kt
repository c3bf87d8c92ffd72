package com.miravik.kuikly.shared.pages.profile

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/** 昵称中不允许出现的字符（含全角形式）。 */
private val INVALID_NICKNAME_REGEX = Regex("[@＠()（）/／]")

/** 页面标题栏：返回按钮、标题与保存按钮。 */
internal fun ViewContainer<*, *>.ProfileTextEditTopBar(
    title: String,
    saveEnabled: Boolean,
    onBack: () -> Unit,
    onSave: () -> Unit,
) {
    // Both buttons are absolutely positioned, so the title's flex centering spans the full bar
    // width and stays centered regardless of button widths.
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
                    // ARGB value: 0xCC alpha is about 80% opaque white.
                    color(Color(0xCCFFFFFF))
                    // Keeps a long title to one line so the 48f bar height holds.
                    lines(1)
                }
            }
        }
        View {
            attr {
                positionAbsolute()
                left(16f)
                // (48 - 32) / 2 = 8 centers the 32f button vertically in the bar.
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
                // Dimming is visual only; taps still arrive, so the click handler must check too.
                opacity(if (saveEnabled) 1f else 0.45f)
            }
            event {
                click {
                    // Guard needed because the disabled button still receives clicks.
                    if (saveEnabled) {
                        onSave()
                    }
                }
            }
            Text {
                attr {
                    text("保存")
                    fontSize(13f)
                    // 13 × 1.4 = 18.2.
                    lineHeight(18.2f)
                    fontWeightMedium()
                    color(Color(0xFF111111))
                }
            }
        }
    }
}
