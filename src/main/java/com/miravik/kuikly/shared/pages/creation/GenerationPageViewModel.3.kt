package com.miravik.kuikly.shared.pages.creation

import com.miravik.kuikly.shared.model.GenerationAuditStatus
import com.miravik.kuikly.shared.model.GenerationPayloadInfo
import com.miravik.kuikly.shared.model.GenerationReferImage
import com.miravik.kuikly.shared.model.GenerationResolution
import com.miravik.kuikly.shared.utils.UserInfoHelper
import com.miravik.kuikly.shared.utils.optStringByKeys
import com.miravik.kuikly.shared.utils.parseBridgeJson
import com.miravik.kuikly.shared.utils.stripAutoReferencePromptPrefix
import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class GenerationPageViewModel(
    params: JSONObject?,
    val pager: Pager,
) {
    private var lastPayload: GenerationPayloadInfo? = null
    /**
     * creationTypeProvider reads effectiveCreationType on every call instead of copying it once,
     * so later resets such as the one in changeTaskType reach the skill view model. Property
     * initializers run in declaration order, so a call made while this property is still being
     * built would run before the line that sets "none".
     */
    private val skillViewModel = GenerationSkillViewModel(
        pager = pager,
        pageData = pageData,
        creationTypeProvider = { effectiveCreationType },
        onPromptChange = { value -> promptText = value },
    )
    private var effectiveCreationType: String = "none"

    private fun parsePayload(payloadValue: String): GenerationPayloadInfo? {
        if (payloadValue.isBlank()) return null
        val payloadObject = parseBridgeJson(payloadValue) ?: return null
        val candidates = payloadCandidates(payloadObject)
        val sourceImageUrls = buildList {
            val sourceImageUrlsArray = firstPayloadArray(candidates, "source_image_urls") ?: JSONArray()
            for (index in 0 until sourceImageUrlsArray.length()) {
                val item = sourceImageUrlsArray.optString(index, "")
                // Blank and repeated URLs are skipped, and the first occurrence keeps its
                // position.
                if (!item.isNullOrBlank() && item !in this) {
                    add(item)
                }
            }
        }
        println("[devuser] payloadCandidates:$candidates")
        val referImages = mutableListOf<GenerationReferImage>().apply {
            val referImagesArray = firstPayloadArray(candidates, "refer_images") ?: JSONArray()
            for (index in 0 until referImagesArray.length()) {
                referImagesArray.optJSONObject(index)?.let { item ->
                    val resourceTypeRaw = item.opt("resource_type")
                    add(
                        GenerationReferImage(
                            resourceId = optStringByKeys(item, "resource_id", "asset_id", "id"),
                            resourceType = resourceTypeRaw?.toString().orEmpty(),
                            resourceTypeValue = resourceTypeRaw,
                            resourceUrl = optStringByKeys(
                                item,
                                "url",
                                "cdn_url",
                                "cdnUrl",
                                "image_url",
                                "imageUrl",
                                "resource_url",
                                "resourceUrl",
                            )
                        )
                    )
                }
            }
        }
        // The first candidate carrying a single resource id also supplies its type and url.
        val singleResourceObject = candidates.firstOrNull { item ->
            item.payloadStringByKeys("resource_id", "asset_id").isNotBlank()
        }
        val singleResourceId = singleResourceObject?.payloadStringByKeys("resource_id", "asset_id") ?: ""
        // The single-resource entry is appended only when no refer_images item already has its id,
        // so the same asset is never listed twice.
        if (singleResourceId.isNotBlank() && referImages.none { it.resourceId == singleResourceId }) {
            val singleResourceTypeRaw = singleResourceObject?.opt("resource_type")
            referImages += GenerationReferImage(
                resourceId = singleResourceId,
                resourceType = singleResourceTypeRaw?.toString().orEmpty(),
                resourceTypeValue = singleResourceTypeRaw,
                resourceUrl = singleResourceObject?.payloadStringByKeys(
                    "url",
                    "cdn_url",
                    "cdnUrl",
                    "image_url",
                    "imageUrl",
                    "resource_url",
                    "resourceUrl",
                ).orEmpty()
            )
        }

        val payloadTaskTypeRaw = candidates.payloadAnyByKey("task_type")
        val payloadSubTaskTypeRaw = candidates.payloadAnyByKey("task_sub_type")
        // aspect_ratio is read twice, once as an int code and once as the raw value, so a
        // non-numeric ratio is still kept in aspectRatio.
        return GenerationPayloadInfo(
            prompt = stripAutoReferencePromptPrefix(candidates.payloadStringByKeys("prompt")),
            generateNum = candidates.payloadIntByKeys("generate_num"),
            model = candidates.payloadStringByKeys("model"),
            targetHeight = candidates.payloadIntByKeys("target_height", "height"),
            targetWidth = candidates.payloadIntByKeys("target_width", "width"),
            referImages = referImages.toList(),
            resourceUrl = candidates.payloadStringByKeys(
                "url",
                "cdn_url",
                "cdnUrl",
                "image_url",
                "imageUrl",
                "resource_url",
                "resourceUrl",
            ),
            sourceImageUrls = sourceImageUrls,
            taskType = payloadTaskTypeRaw.resolvePayloadTaskType(),
            subTaskType = payloadSubTaskTypeRaw.resolvePayloadSubTaskType(),
            taskTypeRaw = payloadTaskTypeRaw.payloadRawValue(),
            subTaskTypeRaw = payloadSubTaskTypeRaw.payloadRawValue(),
            duration = candidates.payloadIntByKeys("duration"),
            aspectRatioCode = candidates.payloadIntByKeys("aspect_ratio"),
            aspectRatio = candidates.payloadAnyByKey("aspect_ratio"),
            variableImages = parseVariableImages(candidates),
            nineGridType = candidates.payloadStringByKeys("nine_grid_type").trim(),
            userStyle = candidates.payloadStringByKeys("user_style")
        )
    }

    private fun payloadPreviewReferImage(info: GenerationPayloadInfo): GenerationReferImage? {
        // In nine-grid mode the first source image takes precedence. After that the order is
        // variable images, then refer images, then the bare resourceUrl.
        if (isNineGridPayload(info)) {
            val sourceUrl = info.sourceImageUrls.firstOrNull { it.isNotBlank() }
            if (!sourceUrl.isNullOrBlank()) {
                return GenerationReferImage(
                    resourceUrl = sourceUrl,
                )
            }
        }
        info.variableImages.firstOrNull()?.let { return it }
        info.referImages.firstOrNull()?.let { return it }
        if (info.resourceUrl.isNotBlank()) {
            return GenerationReferImage(resourceUrl = info.resourceUrl)
        }
        return null
    }

    private fun selectDefaultResolution() {
        val target = resolutions.firstOrNull { it.isDefault } ?: resolutions.firstOrNull()
        selectedResolutionCode = target?.code.orEmpty()
    }

    private fun selectedResolution(): GenerationResolution? {
        // In nine-grid mode the 1:1 resolution overrides the user's pick when one exists.
        // Otherwise the order is the selected code, then the default, then the first entry, and
        // the result is null only for an empty list.
        if (isNineGridGenerationActive()) {
            oneToOneResolution()?.let { return it }
        }
        return resolutions.firstOrNull { it.code == selectedResolutionCode }
            ?: resolutions.firstOrNull { it.isDefault }
            ?: resolutions.firstOrNull()
    }

    fun handlePromptTagClick(tagId: String): GenerationPromptInlineTagAction {
        // Plain input mode has no inline tags, so every click yields NONE.
        if (plainPromptInputMode) return GenerationPromptInlineTagAction.NONE
        return skillViewModel.structuredPrompt
            .inlineTags()
            .firstOrNull { it.id == tagId }
            ?.action
            ?: GenerationPromptInlineTagAction.NONE
    }

    fun onPageDidAppear() {
        if (showVoicePermissionMask) showVoicePermissionMask = false
    }

    /**
     * When no status bar height is reported, 44 is used, giving 44 + 48 = 92.
     */
    fun topInset(): Float = (pager.pageData.statusBarHeight.takeIf { it > 0f } ?: 44f) + 48f

    fun bottomBarHeight(): Float = pager.pageData.safeAreaInsets.bottom + 76f

    /**
     * With a reference image shown (source 1), the minimum is 164 - 92 = 72.
     */
    fun minTextAreaHeight(): Float = 164f - referenceImageHeightInTextArea()

    fun referenceImageHeightInTextArea(): Float {
        return if (currentSource == 1) 92f else 0f
    }

    fun estimatedTextAreaHeight(measuredInputWidth: Float? = null): Float {
        // Example: a page width of 375 leaves 311 for text.
        val contentWidth = pager.pageData.pageViewWidth - 32f - 32f
        val estimatedContentWidth = if (measuredInputWidth != null) {
            measuredInputWidth + promptInlineTagsReservedWidth()
        } else {
            val measurementText = promptInputBodyMeasurementText()
            // Empty text skips estimation. A measured width bypasses this check.
            if (measurementText.isEmpty()) {
                return minTextAreaHeight()
            }
            generationEstimatedTextWidth(
                measurementText,
                fontSize = 15f,
            ) + promptInlineTagsReservedWidth()
        }
        // The line count never goes below 1. With content width 311 and an estimated width of 700,
        // ceil gives 3 lines, so the height is 3 × line height + 16, clamped between min and max.
        val lineCount = ceil(estimatedContentWidth / contentWidth).coerceAtLeast(1f)
        return (lineCount * generationPromptInputLineHeight() + 16f).coerceIn(minTextAreaHeight(), maxTextAreaHeight())
    }

    fun setTextAreaHeightToEstimatedContent(measuredInputWidth: Float?) {
        val estimatedHeight = estimatedTextAreaHeight(measuredInputWidth)
        // Below the cap, changes of 2 or less are ignored, so small estimate differences do not
        // reassign the height.
        if (estimatedHeight >= maxTextAreaHeight()) {
            textAreaHeight = maxTextAreaHeight()
        } else {
            // 重置为内容自适应高度，避免文本被删后高度无法收缩。
            if (abs(estimatedHeight - textAreaHeight) > 2f) {
                textAreaHeight = estimatedHeight
            }
        }
    }

    /**
     * The max() keeps the cap from dropping below minTextAreaHeight on short pages. With page
     * height 812, bottom inset 34, status bar 44, no keyboard, currentSource 0 and task type 48,
     * the cap is 812-110-136-93-64-62-40 = 307.
     */
    fun maxTextAreaHeight(): Float {
        val keyboardOpen = keyboardHeight > 0f
        val bottomOffset = if (keyboardOpen) keyboardHeight else bottomBarHeight()
        return max(
            pager.pageData.pageViewHeight -
                bottomOffset -
                topInset() -
                (16f + 77f) -
                64f -
                (if (currentTaskType == 49) 0f else 62f) -
                (if (keyboardOpen) 20f else 40f) -
                referenceImageHeightInTextArea(),
            minTextAreaHeight()
        )
    }

    fun handleKeyboardHeightChange(params: KeyboardHeightParams) {
        keyboardAnimation = createKeyboardAnimation(params)
        keyboardHeight = params.height
        // The height is only shrunk when the keyboard opens. Closing it leaves textAreaHeight
        // unchanged.
        if (params.height > 0f) {
            textAreaHeight = min(textAreaHeight, maxTextAreaHeight())
        }
    }

    private fun createKeyboardAnimation(params: KeyboardHeightParams): Animation {
        // The duration is raised to at least 0.25. The iOS keyboard curve is used only when the
        // platform reports a positive duration, and every other case falls back to easeInOut.
        val duration = params.duration.coerceAtLeast(0.25f)
        return if (pager.pageData.isIOS && params.duration > 0f) {
            Animation.keyboard(duration, params.curve)
        } else {
            Animation.easeInOut(duration)
        }
    }

    /**
     * 用量到的内容高度加上 16 的内边距直接驱动输入框高度，
     * 同时支持放大和缩小（删除文本后高度回收），不依赖字符数/行数的近似。
     */
    fun expandTextAreaToContentHeight(measuredHeight: Float) {
        val minH = minTextAreaHeight()
        val maxH = maxTextAreaHeight()
        // A zero or negative measurement resets the height to the minimum instead of adding the 16
        // padding.
        if (measuredHeight <= 0f) {
            println("[GenerationHeight][VM] expandTextAreaToContentHeight: measured<=0 → minH=$minH")
            textAreaHeight = minH
            return
        }
        val desiredH = measuredHeight + 16f
        val clampedH = desiredH.coerceIn(minH, maxH)
        println("[GenerationHeight][VM] expandTextAreaToContentHeight: measured=$measuredHeight desiredH=$desiredH min=$minH max=$maxH → clamped=$clampedH")
        // A clamped value at the cap always pins to max. Below it, the same 2-point threshold
        // applies as in setTextAreaHeightToEstimatedContent.
        if (clampedH >= maxH) {
            textAreaHeight = maxH
        } else if (abs(clampedH - textAreaHeight) > 2f) {
            textAreaHeight = clampedH
        }
    }

    fun taskTitle(): String = when (currentTaskType) {
        49 -> "视频生成"
        else -> "图片生成"
    }

    fun promptPlaceholder(): String = if (currentTaskType == 49) {
        "描述镜头、动作和氛围。例如：金色阳光下，镜头推近展示咖啡杯表面的细腻拉花"
    } else {
        "描述内容、画风、元素等图片诉求。例如：生成营销感海报，主标题是\"劲爆折扣，狂欢开启\""
    }

    fun sourceTitle(type: Int): String {
        return if (type == 1) {
            when (currentTaskType) {
                49 -> "图生视频"
                else -> "图生图"
            }
        } else {
            when (currentTaskType) {
                49 -> "文生视频"
                else -> "文生图"
            }
        }
    }

    fun promptInputMaxTextLength(): Int? {
        promptRenderVersion
        // A null limit means no cap, which is the case for make-same inspiration entries. All
        // other entries are capped at 500.
        val promptLimit = promptLengthLimit() ?: return null
        if (!plainPromptInputMode) {
            val structuredPrompt = skillViewModel.structuredPrompt
            if (structuredPrompt.selectedSkillId != null) {
                return structuredPrompt.displayLengthLimitForPromptLength(promptLimit)
            }
        }
        return promptLimit
    }

    private fun promptLengthLimit(): Int? = when {
        isInspirationMakeSameEntry() -> null
        else -> 500
    }

    private fun isInspirationMakeSameEntry(): Boolean =
        isArtworkVideoDetailMakeSameEntry() || isInspirationImageMakeSameEntry()

    /**
     * The OR group is evaluated first and then combined with the img2video check. Because of this,
     * "inspiration_list_make_same" counts here only for img2video tasks, and in
     * isInspirationImageMakeSameEntry only for other tasks, so that entry always drops the length
     * limit.
     */
    private fun isArtworkVideoDetailMakeSameEntry(): Boolean =
        (
            pageData.entrySource == "artwork_video_detail_make_same" ||
                pageData.entrySource == "inspiration_list_make_same" ||
                isAssetArtworkDetailMakeSameEntry()
                ||
                isAssetPreviewImg2VideoMakeSameEntry()
            ) &&
            isImg2VideoMakeSameTask()

    private fun isInspirationImageMakeSameEntry(): Boolean =
        pageData.entrySource == "inspiration_list_make_same" &&
            !isImg2VideoMakeSameTask()

    private fun isImg2VideoMakeSameTask(): Boolean {
        val taskTypeRaw = pageData.rawTaskType.trim()
        // The raw task type may arrive either as the enum name or as the numeric string "12".
        return taskTypeRaw == "TASK_TYPE_IMG2VIDEO" || taskTypeRaw == "12"
    }

    private fun isAssetArtworkDetailMakeSameEntry(): Boolean =
        pageData.entrySource == "asset_artwork_detail_make_same"

    private fun isAssetPreviewImg2VideoMakeSameEntry(): Boolean =
        pageData.entrySource == "asset_preview_img2video_make_same"

    private fun isOwnAsset(): Boolean {
        val creatorId = pageData.creatorId
        // A blank creator id never counts as the user's own asset.
        return creatorId.isNotBlank() &&
            creatorId == UserInfoHelper.getLocalUserId(bridge)
    }

    private fun usesDirectMakeSameReference(): Boolean = isOwnAsset()

    private fun limitPromptText(value: String): Pair<String, Boolean> {
        // Returns the text cut to the limit and whether a cut happened. Without a limit the text
        // is returned unchanged.
        val limit = promptLengthLimit() ?: return value to false
        if (value.length <= limit) return value to false
        return value.take(limit) to true
    }

    /**
     * A reference image is required only when currentSource is 1. For the user's own asset, a
     * non-blank imageSource is accepted without an upload id. In either case the image audit must
     * be SUCCESS.
     */
    fun canGenerate(): Boolean = !isLoading &&
        !isSubmitting &&
        !isUploadingImage &&
        isPromptReadyForGeneration() &&
        (!shouldAuditPromptForGeneration() || textAuditStatus == GenerationAuditStatus.SUCCESS) &&
        (
            currentSource != 1 ||
                (
                    if (usesDirectMakeSameReference()) {
                        uploadedAssetId.isNotBlank() || imageSource.isNotBlank()
                    } else {
                        uploadedAssetId.isNotBlank()
                    }
                    )
                && imageAuditStatus == GenerationAuditStatus.SUCCESS
            )

    fun onBackClick() {
        bridge.closePage()
    }

    fun toggleDrawer() {
        drawerExpanded = !drawerExpanded
    }

    fun currentModeLabel(): String = taskTitle()

    fun changeTaskType(taskType: Int) {
        // Picking the current type only closes the drawer and keeps the prompt.
        if (taskType == currentTaskType) {
            drawerExpanded = false
            return
        }
        println("[PromptChange] changeTaskType: $currentTaskType -> $taskType, clearing prompt")
        // Any value other than 49 is treated as 48.
        currentTaskType = if (taskType == 49) 49 else 48
        currentSource = 0
        effectiveCreationType = "none"
        lastPayload = null
        clearPayloadSkillState()
        pageData = pageData.copy(prompt = "")
        promptText = ""
        // A reference image passed in at entry survives a task switch.
        if (!hasEntryReferenceImage()) {
            clearReferImageState()
        }
        // This runs after currentSource is reset, so the skill view model is cleared with source
        // 0.
        skillViewModel.clear(currentSource)
        skillPopupMode = skillViewModel.popupMode
        notifyPromptChanged()
        // Both audits are reset to FAIL, so canGenerate stays false until they pass again.
        textAuditStatus = GenerationAuditStatus.FAIL
        imageAuditStatus = GenerationAuditStatus.FAIL
        pickDefaultResolution()
        refreshTips(preserve = false)
        drawerExpanded = false
    }

}
