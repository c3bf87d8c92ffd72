package com.miravik.kuikly.shared.pages.my

import com.miravik.kuikly.shared.components.common.AvatarCropImage
import com.miravik.kuikly.shared.utils.optStringByKeys
import com.miravik.kuikly.shared.utils.parseBridgeJson
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.ActivityIndicator
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * This is mutable and read as the action bar's bottom padding each time the bar is built.
 */
internal var AVATAR_EDITOR_ACTION_BOTTOM_PADDING: Float = 16f

/**
 * This is 16 top padding plus a 44-high button plus 16 bottom padding, which equals 76. It is a
 * fixed sum and does not read AVATAR_EDITOR_ACTION_BOTTOM_PADDING.
 */
internal val AVATAR_EDITOR_ACTION_AREA_HEIGHT: Float = 16f + 60f

internal fun ViewContainer<*, *>.AvatarEditorPreviewStage(
    imageUrlProvider: () -> String,
    imageWidthProvider: () -> Float,
    imageHeightProvider: () -> Float,
    cropFrameProvider: () -> AvatarEditorCropFrame,
    circularMaskProvider: () -> Boolean,
    isBackgroundProvider: () -> Boolean,
    isLoadingProvider: () -> Boolean,
    nicknameProvider: () -> String,
    onTransform: (Any?) -> Unit,
) {
    View {
        attr {
            flex(1f)
            overflow(true)
        }
        // The crop view is shown only with a non-blank URL and both dimensions positive. Otherwise
        // the placeholder text below explains why.
        vif({
            imageUrlProvider().isNotBlank() &&
                imageWidthProvider() > 0f &&
                imageHeightProvider() > 0f
        }) {
            // The providers are read in the branch body rather than inside attr, so the crop view
            // gets the values current when this branch is built.
            val url = imageUrlProvider()
            val imgWidth = imageWidthProvider()
            val imgHeight = imageHeightProvider()
            val frame = cropFrameProvider()
            val circular = circularMaskProvider()
            AvatarCropImage {
                attr {
                    flex(1f)
                    imageUrl = url
                    imageWidth = imgWidth
                    imageHeight = imgHeight
                    cropWidth = frame.width
                    cropHeight = frame.height
                    // The zoom range is 1x to 6x, and the double-tap target of 2.5x lies inside
                    // it.
                    minScale = 1f
                    maxScale = 6f
                    doubleTapScale = 2.5f
                    maskOpacity = 0.5f
                    circularMask = circular
                }
                event {
                    onTransformChanged(onTransform)
                }
            }
        }
        velse {
            val url = imageUrlProvider()
            val imgWidth = imageWidthProvider()
            val imgHeight = imageHeightProvider()
            val isLoading = isLoadingProvider()
            val nickname = nicknameProvider()
            val isBackground = isBackgroundProvider()
            View {
                attr {
                    positionAbsolute()
                    top(0f)
                    left(0f)
                    right(0f)
                    bottom(0f)
                    alignItemsCenter()
                    justifyContentCenter()
                    padding(
                        left = 24f,
                        right = 24f,
                    )
                }
                Text {
                    attr {
                        text(
                            when {
                                // Order matters: a missing URL is checked first, and background
                                // mode beats the nickname prompt. A non-blank URL only reaches the
                                // loading or failure text when its size is not yet positive.
                                url.isBlank() && isBackground -> "请选择一张背景图片"
                                url.isBlank() && nickname.isNotBlank() -> "为 $nickname 选择一张头像图片"
                                url.isBlank() -> "请选择一张头像图片"
                                isLoading -> "图片加载中..."
                                else -> "图片暂时无法加载"
                            },
                        )
                        fontSize(15f)
                        lineHeight(22f)
                        color(Color.WHITE.opacity(0.72f))
                        textAlignCenter()
                    }
                }
            }
        }
    }
}

internal fun ViewContainer<*, *>.AvatarEditorTopBar(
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
            zIndex(10)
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
                    color(Color.WHITE.opacity(0.9f))
                    lines(1)
                }
            }
            View {
                attr {
                    positionAbsolute()
                    left(0f)
                    // Top 8 centers the 32-high button in the 48-high bar, since (48 - 32) / 2 =
                    // 8.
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
        }
    }
}

internal fun ViewContainer<*, *>.AvatarEditorSavingOverlay() {
    View {
        attr {
            positionAbsolute()
            top(0f)
            left(0f)
            right(0f)
            bottom(0f)
            // zIndex 40 keeps this overlay above the top bar and action bar, both at 10.
            zIndex(40)
            backgroundColor(Color(0x111111L, 0.42f))
            alignItemsCenter()
            justifyContentCenter()
        }
        event {
            click {
                // 保存中遮罩吞掉点击，阻止操作下层视图。
            }
        }
        View {
            attr {
                width(92f)
                height(92f)
                borderRadius(16f)
                backgroundColor(Color(0xE61C1C1CL))
                alignItemsCenter()
                justifyContentCenter()
            }
            ActivityIndicator {
                attr {
                    isGrayStyle(false)
                }
            }
            Text {
                attr {
                    marginTop(12f)
                    text("保存中...")
                    fontSize(13f)
                    lineHeight(18f)
                    color(Color.WHITE.opacity(0.88f))
                    textAlignCenter()
                }
            }
        }
    }
}

internal fun ViewContainer<*, *>.AvatarEditorActionBar(
    isSaving: Boolean,
    onReplace: () -> Unit,
    onSave: () -> Unit,
) {
    View {
        attr {
            positionAbsolute()
            left(0f)
            right(0f)
            bottom(0f)
            padding(
                top = 16f,
                left = 16f,
                bottom = AVATAR_EDITOR_ACTION_BOTTOM_PADDING,
                right = 16f,
            )
            backgroundColor(Color(0x111111L, 1f))
            zIndex(10)
        }
        View {
            attr {
                flexDirectionRow()
                alignItemsCenter()
            }
            AvatarEditorActionButton(
                label = "替换图片",
                background = Color.WHITE.opacity(0.12f),
                textColor = Color.WHITE.opacity(0.82f),
                enabled = !isSaving,
                trailingMargin = 16f,
                onClick = onReplace,
            )
            AvatarEditorActionButton(
                label = if (isSaving) "保存中..." else "保存",
                background = Color.WHITE,
                textColor = Color(0xFF111111L),
                enabled = !isSaving,
                trailingMargin = 0f,
                onClick = onSave,
            )
        }
    }
}

private fun ViewContainer<*, *>.AvatarEditorActionButton(
    label: String,
    background: Color,
    textColor: Color,
    enabled: Boolean,
    trailingMargin: Float,
    onClick: () -> Unit,
) {
    View {
        attr {
            flex(1f)
            height(44f)
            borderRadius(12f)
            backgroundColor(background)
            alignItemsCenter()
            justifyContentCenter()
            // A disabled button is only dimmed. Its click still arrives and is ignored below.
            opacity(if (enabled) 1f else 0.56f)
            // The margin is set only when positive, so the last button gets no right margin.
            if (trailingMargin > 0f) {
                marginRight(trailingMargin)
            }
        }
        event {
            click {
                if (enabled) {
                    onClick()
                }
            }
        }
        Text {
            attr {
                text(label)
                fontSize(15f)
                lineHeight(22f)
                fontWeightMedium()
                color(textColor)
                textAlignCenter()
                lines(1)
            }
        }
    }
}

internal fun resolveAvatarEditorMode(mode: String): String {
    // Any value other than exactly "background", including blank or differently cased input, falls
    // back to "avatar".
    return if (mode == "background") {
        "background"
    } else {
        "avatar"
    }
}

/**
 * Only these three statuses count as terminal failures. In-review, blank and unknown statuses
 * return false.
 */
internal fun isTerminalAssetFailureStatus(status: String): Boolean {
    return status == "ASSET_STATUS_REJECTED" ||
        status == "ASSET_STATUS_ADD_WATERMARK_FAILED" ||
        status == "ASSET_STATUS_ADD_COMPRESS_FAILED"
}

internal fun messageForAssetFailureStatus(
    status: String,
    reason: String,
): String {
    // Only a rejection shows the server-provided reason, with a fixed text when it is blank. The
    // other statuses always use fixed texts.
    return when (status) {
        "ASSET_STATUS_REJECTED" -> reason.ifBlank { "资产审核未通过，请重新上传" }
        "ASSET_STATUS_ADD_COMPRESS_FAILED" -> "资产压缩失败，请稍后重试"
        "ASSET_STATUS_ADD_WATERMARK_FAILED" -> "资产添加水印失败，请稍后重试"
        else -> "资产处理失败，请稍后重试"
    }
}

internal fun messageForPendingAssetStatus(
    assetName: String,
    status: String,
): String {
    return when {
        // A blank status reads the same as in-review. Any other status code is shown raw inside
        // the message.
        status.isBlank() -> "${assetName}审核中，请稍后再试"
        status == "ASSET_STATUS_IN_REVIEW" -> "${assetName}审核中，请稍后再试"
        else -> "${assetName}处理中（$status），请稍后再试"
    }
}

internal fun messageForAssetPollingTimeout(assetName: String): String = "${assetName}上传失败，请稍后重试"

fun extractImagePickerSource(value: Any?): String {
    val json = value.parseBridgeJson()
    if (json != null) {
        return extractImagePickerSourceFromJson(json)
    }
    // A value that is not JSON is stringified. A null value becomes "" and so yields an empty
    // source.
    return sanitizeImagePickerSourceCandidate(value?.toString().orEmpty())
}

private fun extractImagePickerSourceFromJson(json: JSONObject): String {
    // Three spellings of the cancel flag are accepted, and any of them yields an empty source.
    // This also applies inside nested data, since that is parsed by this same function.
    if (json.optBoolean("cancelled") || json.optBoolean("canceled") || json.optBoolean("isCancel")) {
        return ""
    }
    // Only an explicit false fails here. A missing success key lets parsing continue.
    if (json.has("success") && !json.optBoolean("success", true)) {
        return ""
    }

    val directSource = sanitizeImagePickerSourceCandidate(
        json.optStringByKeys("path", "source", "filePath"),
    )
    if (directSource.isNotBlank()) {
        return directSource
    }

    val nestedData = json.optJSONObject("data")
    if (nestedData != null) {
        val nestedSource = extractImagePickerSourceFromJson(nestedData)
        if (nestedSource.isNotBlank()) {
            return nestedSource
        }
    }

    // This is the last resort, for payloads where data holds the source as a plain string.
    return sanitizeImagePickerSourceCandidate(json.optString("data"))
}

private fun sanitizeImagePickerSourceCandidate(candidate: String): String {
    // Whitespace is trimmed first and then surrounding quotes, so ` "/a.jpg" ` becomes `/a.jpg`.
    // Literal null-like words then count as empty.
    val normalized = candidate.trim().trim('"')
    if (normalized.isBlank()) {
        return ""
    }
    if (normalized.equals("null", ignoreCase = true)) {
        return ""
    }
    if (normalized.equals("undefined", ignoreCase = true)) {
        return ""
    }
    if (normalized.equals("(null)", ignoreCase = true)) {
        return ""
    }
    if (normalized.equals("<null>", ignoreCase = true)) {
        return ""
    }
    return normalized
}

internal fun normalizeAvatarImageSource(source: String): String {
    val normalized = source.trim()
    if (normalized.isBlank()) {
        return ""
    }
    return when {
        normalized.startsWith("http://") -> normalized
        normalized.startsWith("https://") -> normalized
        normalized.startsWith("file://") -> normalized
        normalized.startsWith("/") -> "file://$normalized"
        else -> normalized
    }
}

internal fun parseAvatarImageInfoResult(value: Any?): AvatarImageInfoResult {
    val json = value.parseBridgeJson() ?: return AvatarImageInfoResult(
        success = false,
    )
    val dataObject = json.optJSONObject("data")
    // The elvis falls back to the top-level width only when there is no data object. If data
    // exists but lacks width, optDouble yields 0.0 and the top level is not consulted.
    val width = (dataObject?.optDouble("width", 0.0) ?: json.optDouble("width", 0.0)).toFloat()
    val height = (dataObject?.optDouble("height", 0.0) ?: json.optDouble("height", 0.0)).toFloat()
    // An explicit success flag wins, even with zero dimensions. Only when it is absent does
    // success mean both width and height are above zero.
    val success = json.optBoolean("success", width > 0f && height > 0f)
    val message = json.optString("message").ifBlank {
        if (success) "图片加载成功" else "图片加载失败，请稍后再试"
    }
    return AvatarImageInfoResult(
        success = success,
        width = width,
        height = height,
        message = message,
    )
}

internal fun parseAvatarCropExportResult(value: Any?): AvatarCropExportResult {
    val json = value.parseBridgeJson() ?: return AvatarCropExportResult(
        success = false,
    )
    val dataObject = json.optJSONObject("data")
    // The first non-blank key wins, trying path, source and filePath in data before the same keys
    // at the top level. Blank values count as missing.
    val path = dataObject?.optString("path")?.ifBlank { null }
        ?: dataObject?.optString("source")?.ifBlank { null }
        ?: dataObject?.optString("filePath")?.ifBlank { null }
        ?: json.optString("path")
            .ifBlank { null }
        ?: json.optString("source").ifBlank { null }
        ?: json.optString("filePath").ifBlank { null }
    val exportPath = path?.trim().orEmpty()
    // Without a success flag, success means a non-blank trimmed path. An explicit flag overrides
    // that in either direction.
    val success = json.optBoolean("success", exportPath.isNotBlank())
    val message = json.optString("message").ifBlank {
        if (success) "裁切成功" else "裁切失败，请稍后再试"
    }
    return AvatarCropExportResult(
        success = success,
        path = exportPath,
        message = message,
    )
}

internal fun parseProfileImageUploadResult(value: Any?): AvatarProfileImageUploadResult {
    val json = value.parseBridgeJson() ?: return AvatarProfileImageUploadResult(
        success = false,
        message = "上传失败，请稍后重试",
    )
    val dataObject = json.optJSONObject("data")
    val imageUrl = dataObject?.optString("imageUrl")?.ifBlank { null }
        ?: dataObject?.optString("cdnUrl")?.ifBlank { null }
        ?: json.optString("imageUrl")
            .ifBlank { null }
        ?: json.optString("cdnUrl")
            .ifBlank { null }
    val assetId = dataObject?.optString("assetId")?.ifBlank { null }
        ?: json.optString("assetId").ifBlank { null }
    // A non-blank assetId is required even when the bridge reports success true. A missing success
    // flag defaults to whether an assetId is present. imageUrl is not needed for success.
    val success = json.optBoolean("success", !assetId.isNullOrBlank()) && !assetId.isNullOrBlank()
    val message = json.optString("message").ifBlank {
        if (success) "上传成功" else "上传失败，请稍后重试"
    }
    return AvatarProfileImageUploadResult(
        success = success,
        imageUrl = imageUrl?.trim().orEmpty(),
        assetId = assetId?.trim().orEmpty(),
        message = message,
    )
}
