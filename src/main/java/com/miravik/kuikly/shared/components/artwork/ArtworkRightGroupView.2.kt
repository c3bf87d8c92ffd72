package com.miravik.kuikly.shared.components.artwork

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

// 点赞 / 取消点赞时的动画参数
internal val ARTWORK_LIKE_ANIMATION_SPEC_LIKED =
    ArtworkLikeAnimationSpec(1.18f, 0.1f, 0.16f, 0.72f, 0.32f, 1.55f, 0.26f)
internal val ARTWORK_LIKE_ANIMATION_SPEC_UNLIKED =
    ArtworkLikeAnimationSpec(0.92f, 0.08f, 0.14f, 0.84f, 0.18f, 1.22f, 0.18f)

/**
 * 作品详情右侧操作组。
 */
fun ViewContainer<*, *>.ArtworkRightGroup(init: ArtworkRightGroupView.() -> Unit) {
    // The init block is applied to the new group view when it is added as a child.
    addChild(ArtworkRightGroupView(), init)
}

internal fun ViewContainer<*, *>.ArtworkActionButton(
    iconPath: () -> String,
    iconWidth: Float,
    iconHeight: Float,
    label: String,
    countText: () -> String,
    onClick: () -> Unit,
    isLast: Boolean = false,
) {
    View {
        attr {
            flexDirectionColumn()
            alignItemsCenter()
            justifyContentCenter()
            // The last button gets no bottom margin, so the group ends flush with its final item.
            if (!isLast) {
                marginBottom(16f)
            }
        }
        event {
            click {
                onClick()
            }
        }
        // A fixed 44x44 centred box keeps icons of different sizes aligned, so the labels below
        // line up.
        View {
            attr {
                width(44f)
                height(44f)
                alignItemsCenter()
                justifyContentCenter()
                marginBottom(4f)
            }
            Image {
                attr {
                    src(ImageUri.commonAssets(iconPath()))
                    width(iconWidth)
                    height(iconHeight)
                }
            }
        }
        Text {
            attr {
                // A blank or whitespace-only count falls back to the static label.
                text(countText().ifBlank { label })
                fontSize(15f)
                lineHeight(22f)
                fontFamily("OD-number")
                color(Color.WHITE)
                textAlignCenter()
            }
        }
    }
}
