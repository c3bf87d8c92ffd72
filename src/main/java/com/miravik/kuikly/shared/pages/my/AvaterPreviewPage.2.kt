package com.miravik.kuikly.shared.pages.my

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Distance of the action pill from the bottom edge. It is shared by every action button on this
 * page.
 */
private val AVATAR_PREVIEW_ACTION_BOTTOM = 42f

/** 预览页共享：仅用于该子树的 zIndex。 */
private const val AVATAR_PREVIEW_CHROME_Z_INDEX = 10

/** 顶栏。 */
internal fun ViewContainer<*, *>.AvatarPreviewTopBar(
    topInset: Float,
    title: String,
    onBack: () -> Unit,
) {
    View {
        attr {
            positionAbsolute()
            top(0f)
            left(0f)
            right(0f)
            padding(
                top = topInset,
                left = 16f,
                right = 16f,
            )
            // The action button uses the same zIndex, so both bars draw above the preview content.
            zIndex(AVATAR_PREVIEW_CHROME_Z_INDEX)
        }
        View {
            attr {
                height(48f)
                justifyContentCenter()
                alignItemsCenter()
            }
            // The title centres across the full bar width because the absolute back button takes
            // no flex space.
            Text {
                attr {
                    text(title)
                    fontSize(17f)
                    lineHeight(24f)
                    fontWeightMedium()
                    color(Color(255, 255, 255, 0.9f))
                    lines(1)
                }
            }
            View {
                attr {
                    positionAbsolute()
                    left(0f)
                    // (48 - 32) / 2 = 8, so the 32x32 back hit area is centred vertically in the
                    // 48-high bar.
                    top(8f)
                    width(32f)
                    height(32f)
                    alignItemsCenter()
                    justifyContentCenter()
                }
                event {
                    click { onBack() }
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
        }
    }
}

/** 底栏胶囊按钮：[enabled] 为 false 时仅透明度 0.5、不响应点击。 */
internal fun ViewContainer<*, *>.AvatarPreviewActionButton(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // This wrapper spans the full width so alignItemsCenter centres the 175-wide pill.
    View {
        attr {
            positionAbsolute()
            left(0f)
            right(0f)
            bottom(AVATAR_PREVIEW_ACTION_BOTTOM)
            zIndex(AVATAR_PREVIEW_CHROME_Z_INDEX)
            alignItemsCenter()
        }
        View {
            attr {
                width(175f)
                height(44f)
                borderRadius(12f)
                backgroundColor(Color.WHITE.opacity(0.12f))
                alignItemsCenter()
                justifyContentCenter()
                // The opacity only dims the button. The click guard below is what blocks input.
                opacity(if (enabled) 1f else 0.5f)
            }
            event {
                click {
                    if (!enabled) return@click
                    onClick()
                }
            }
            Text {
                attr {
                    text(label)
                    fontSize(15f)
                    lineHeight(22f)
                    fontWeightMedium()
                    color(Color.WHITE.opacity(0.8f))
                    textAlignCenter()
                    lines(1)
                }
            }
        }
    }
}
