package com.miravik.kuikly.shared.pages.creation

import com.miravik.kuikly.shared.model.GenerationAuditStatus
import com.miravik.kuikly.shared.model.GenerationReferImage
import com.miravik.kuikly.shared.pages.my.extractImagePickerSource
import com.miravik.kuikly.shared.utils.buildCreatedAssetHomeNavigationPayload
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.views.TextInputState

class GenerationPageViewModel(private val pager: Pager) {
    private var entryReferenceImage: GenerationReferImage? = null

    private var allTips: List<String> = emptyList()

    private fun restoreEntryReferenceImageIfNeeded() {
        // Source 1 is the creation mode that needs a reference image
        if (currentSource != 1) return
        if (!hasEntryReferenceImage()) return
        // Already bound and approved, so the entry image is not restored over it.
        if (uploadedAssetId.isNotBlank() &&
            imageAuditStatus == GenerationAuditStatus.SUCCESS
        ) {
            return
        }
        val refer = entryReferenceImage ?: return
        // Avoids relaunching the bind when this same reference URL, or one with no URL, is already
        // in audit.
        if (imageAuditStatus == GenerationAuditStatus.AUDITING &&
            (refer.url.isBlank() || imageSource == refer.url)
        ) {
            return
        }
        // Status is set to AUDITING before the launch so a submit in the meantime is refused by
        // the audit check.
        imageSource = refer.url
        imageAuditStatus = GenerationAuditStatus.AUDITING
        pager.lifecycleScope.launch {
            bindReferImage(refer)
        }
    }

    fun pickFromAlbum() {
        bridge.imagePicker(1) { response ->
            val source = extractImagePickerSource(response)
            // A blank source means nothing was picked, so no upload starts.
            if (source.isBlank()) return@imagePicker
            uploadPickedImage(source)
        }
    }

    fun pickFromCamera() {
        bridge.imagePicker(2) { response ->
            val source = extractImagePickerSource(response)
            if (source.isBlank()) return@imagePicker
            uploadPickedImage(source)
        }
    }

    fun submitGenerate(promptInputState: TextInputState? = null) {
        // Stops double submission while loading, submitting or uploading.
        if (isLoading || isSubmitting || isUploadingImage) {
            return
        }
        val previousPrompt = promptText
        promptInputState?.let { handlePromptInputStateChange(it) }
        // A changed prompt skips the stored text audit result and is audited again inside the
        // coroutine before the task is created.
        val promptChanged = promptInputState != null && promptText != previousPrompt
        val auditPrompt = shouldAuditPromptForGeneration()
        if (!isPromptReadyForGeneration()) {
            bridge.toast("请输入内容")
            return
        }
        // && binds tighter than ||, so an image still in audit blocks submission even when the
        // prompt has just changed.
        if (!promptChanged && auditPrompt && textAuditStatus == GenerationAuditStatus.AUDITING ||
            imageAuditStatus == GenerationAuditStatus.AUDITING
        ) {
            bridge.toast("内容审核中，请稍后再试")
            return
        }
        if (!promptChanged && auditPrompt && textAuditStatus != GenerationAuditStatus.SUCCESS) {
            bridge.toast("文本内容未通过审核")
            return
        }
        if (currentSource == 1 &&
            (uploadedAssetId.isBlank() || imageAuditStatus != GenerationAuditStatus.SUCCESS)
        ) {
            bridge.toast("请先选择参考图片")
            return
        }
        pager.lifecycleScope.launch {
            isSubmitting = true
            busyMessage = if (currentTaskType == 49) "视频生成中" else "图片生成中"
            if (promptChanged && auditPrompt) {
                val audit = repository.startTextAudit(promptText, currentTaskType)
                textAuditStatus = audit.status
                if (audit.status != GenerationAuditStatus.SUCCESS) {
                    // Both flags must be reset on this early return, or the busy guard would block
                    // every later submit.
                    isSubmitting = false
                    busyMessage = ""
                    bridge.toast(audit.message.ifBlank { "文本内容未通过审核" })
                    return@launch
                }
            }
            val request = buildGenerationRequest()
            val result = repository.createTask(request)
            val taskTypeForResult = requestTaskTypeForResult(request)
            isSubmitting = false
            busyMessage = ""
            if (result.success && result.taskId.isNotBlank()) {
                notify.postNotify(
                    "miravik_asset_home_navigate",
                    buildCreatedAssetHomeNavigationPayload(),
                )
                router.openPage(
                    "creation_result_page",
                    JSONObject().apply {
                        put("taskId", result.taskId)
                        put("taskType", taskTypeForResult)
                        put("generationParamsJson", request.optJSONObject("payload_info")?.toString().orEmpty())
                        resultTitleSuffix()?.let { put("generationTitleSuffix", it) }
                        selectedTargetSize()?.let { (width, height) ->
                            put("initialTargetWidth", width)
                            put("initialTargetHeight", height)
                        }
                    },
                )
            } else if (result.errorCode == 1000463) {
                // The account sheet is closed first so the two sheets are never shown together.
                showAccountSheet = false
                showCreationExperienceLimitSheet = true
            } else {
                bridge.toast(result.message.ifBlank { "生成失败，请稍后重试" })
            }
        }
    }

    /**
     * Empty arrays are skipped; null when no item has a non-empty one.
     */
    private fun firstPayloadArray(items: List<JSONObject>, key: String): JSONArray? =
        items.asSequence()
            .mapNotNull { obj -> obj.optJSONArray(key)?.takeIf { it.length() > 0 } }
            .firstOrNull()

    private fun parseVariableImages(items: List<JSONObject>): List<GenerationReferImage> =
        items.firstNotNullOfOrNull { item ->
            item.optJSONObject("variable")?.let { parseVariableImages(it) }?.takeIf { it.isNotEmpty() }
        }.orEmpty()

    /**
     * Values whose text is blank are skipped, but 0 and false are returned.
     */
    private fun payloadAnyByKey(items: List<JSONObject>, key: String): Any? {
        for (item in items) {
            val value = item.opt(key)
            if (value != null && value.toString().isNotBlank()) {
                return value
            }
        }
        return null
    }

    /**
     * Items take priority over key order, and zero or missing values count as absent: for
     * [{a:0,b:5},{a:3}] with keys a, b the result is 5.
     */
    private fun payloadIntByKeys(items: List<JSONObject>, vararg keys: String): Int? {
        for (item in items) {
            for (key in keys) {
                val value = item.optInt(key, 0)
                if (value > 0) {
                    return value
                }
            }
        }
        return null
    }

    private fun payloadStringByKeys(items: List<JSONObject>, vararg keys: String): String {
        for (item in items) {
            val value = payloadStringByKeys(item, *keys)
            if (value.isNotBlank()) {
                return value
            }
        }
        return ""
    }

    /**
     * Keys are numbered from 1, e.g. custom_image_1, and a blank url or resource id is left out
     * rather than sent empty.
     */
    private fun artworkVideoDetailMakeSameVariables(images: List<GenerationReferImage>): JSONObject = JSONObject().apply {
        images.forEachIndexed { index, image ->
            put(
                "custom_image_${index + 1}",
                JSONObject().apply {
                    image.url.takeIf { it.isNotBlank() }?.let { put("url", it) }
                    put("attribute", 3)
                    image.resourceId.takeIf { it.isNotBlank() }?.let { put("resource_id", it) }
                    put("resource_type", rawResourceTypeForRequest(image))
                },
            )
        }
    }

    private fun loadData() {
        isLoading = true
        busyMessage = "加载创作配置中"
        pager.lifecycleScope.launch {
            val resolutions = repository.loadResolutions()
            allTips = repository.loadTips()
            skillViewModel.updatePosterStyles(repository.loadPosterStyles())
            // The list is refilled in place rather than replaced.
            this@GenerationPageViewModel.resolutions.clear()
            this@GenerationPageViewModel.resolutions.addAll(resolutions)
            pickDefaultResolution()
            refreshTips(false)
            // 解析payload提取任务类型和子类型
            val payload = parsePayload(pageData.payloadJson)
            if (payload != null) {
                // Task type and subtype from the payload win over the page data, which is only a
                // fallback.
                val effectiveTaskType = payload.taskType ?: pageData.taskType
                val effectiveSubType = payload.taskSubType ?: pageData.subTaskType
                applyInitialData(payload, effectiveTaskType, effectiveSubType)
            } else {
                val data = repository.loadInitialData(pageData.creationType, pageData.itemId)
                applyInitialData(data?.payload, data?.taskType ?: pageData.taskType, data?.taskSubType ?: pageData.subTaskType)
            }
            restoreEntryReferenceImageIfNeeded()
            enforceOneToOneResolutionForNineGrid()
            // isLoading is cleared last, so submits stay blocked until the reference image restore
            // and resolution step have run.
            isLoading = false
            busyMessage = ""
        }
    }
}
