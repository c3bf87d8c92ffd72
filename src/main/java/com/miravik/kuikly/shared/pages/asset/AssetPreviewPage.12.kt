package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.components.asset.AssetPreviewOverlayActionButton
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.miravik.kuikly.shared.model.AssetNineGridAsset
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Holds every key in REFER_IMAGE_URL_KEYS plus the reference-list and id-style keys.
 */
private val PREVIEW_REFERENCE_REPLACED_PAYLOAD_KEYS = setOf(
    "refer_images",
    "source_image_urls",
    "resource_id",
    "asset_id",
    "id",
    "url",
    "cdn_url",
    "cdnUrl",
    "image_url",
    "imageUrl",
    "resource_url",
    "resourceUrl"
)

/**
 * Kept as an ordered list, unlike the set above.
 */
private val REFER_IMAGE_URL_KEYS = listOf(
    "url",
    "cdn_url",
    "cdnUrl",
    "image_url",
    "imageUrl",
    "resource_url",
    "resourceUrl"
)

private fun displayUrl(asset: AssetNineGridAsset): String {
    // Prefers the CDN address and falls back to the plain url, trimming both; e.g. cdnUrl "  " and
    // url " a.png " give "a.png". If both are blank the result is empty.
    return asset.cdnUrl.trim().ifBlank { asset.url.trim() }
}

private fun isVideoItem(model: AssetItemUiModel): Boolean {
    // Trims the type and ignores case, so " Video " also counts as a video.
    return model.type.trim().equals("video", ignoreCase = true)
}

private fun previewDebugLog(message: String) {
    println("[AssetPreviewPage] $message")
}

private fun ViewContainer<*, *>.PreviewTopIconButton(
    tintIcon: String,
    onClick: () -> Unit
) {
    View {
        attr {
            width(32f)
            height(32f)
            alignItemsCenter()
            justifyContentCenter()
        }
        event {
            click { _ ->
                onClick()
            }
        }
        Image {
            attr {
                src(ImageUri.commonAssets(tintIcon))
                width(24f)
                height(24f)
                resizeContain()
            }
        }
    }
}

private fun ViewContainer<*, *>.PreviewSideActionButton(
    label: String,
    icon: String,
    enabled: Boolean,
    top: Float,
    onClick: () -> Unit
) {
    View {
        attr {
            positionAbsolute()
            top(top)
            right(4f)
            minWidth(48f)
            height(42f)
            zIndex(18)
            alignItemsCenter()
            justifyContentCenter()
            opacity(if (enabled) 1f else 0.3f)
        }
        event {
            click { _ ->
                if (enabled) {
                    onClick()
                }
            }
        }
        Image {
            attr {
                src(ImageUri.commonAssets(icon))
                width(24f)
                height(24f)
                resizeContain()
            }
        }
        Text {
            attr {
                text(label)
                fontSize(12f)
                lineHeight(18f)
                fontWeightMedium()
                color(Color.WHITE)
                textShadow(0f, 1f, 2f, Color(0, 0, 0, 0.55f))
                textAlignCenter()
                lines(1)
            }
        }
    }
}

private fun ViewContainer<*, *>.PreviewMetaDivider() {
    View {
        attr {
            width(1f)
            height(12f)
            backgroundColor(Color(255, 255, 255, 0.12f))
            marginLeft(8f)
            marginRight(8f)
        }
    }
}

private fun ViewContainer<*, *>.PreviewDrawerActionButton(
    icon: String = "",
    iconGroup: String? = null,
    selected: Boolean = false,
    enabled: Boolean = true,
    quiet: Boolean = false,
    danger: Boolean = false,
    zIndex: Float = 0f,
    onClick: () -> Unit
) {
    // Arguments are passed by position, so their order must match the callee's parameters;
    // swapping adjacent Booleans would compile and silently mix up the flags.
    AssetPreviewOverlayActionButton(
        icon,
        iconGroup,
        selected,
        enabled,
        quiet,
        danger,
        zIndex,
        onClick
    )
}
