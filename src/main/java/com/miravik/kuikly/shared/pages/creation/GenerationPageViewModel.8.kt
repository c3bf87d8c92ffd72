package com.miravik.kuikly.shared.pages.creation

import com.miravik.kuikly.shared.model.GenerationAuditStatus
import com.miravik.kuikly.shared.model.GenerationPayloadInfo
import com.miravik.kuikly.shared.model.GenerationReferImage
import com.miravik.kuikly.shared.model.generationDefaultSubTask
import com.miravik.kuikly.shared.model.generationSourceForSubTask
import com.miravik.kuikly.shared.model.generationTaskTypeForSubTask
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.timer.setTimeout

class GenerationPageViewModel(private val pager: Pager) {
    companion object {
        private const val POSTER_SOURCE_TEXT = 0
        private const val POSTER_SOURCE_IMAGE = 1
        private const val DEFAULT_IMAGE_SUB_TYPE = 95
        private const val TEXT_IMAGE_SUB_TYPE = 96
        private const val IMAGE_TO_TEXT_SUB_TYPE = 97
        private const val VIDEO_TO_TEXT_SUB_TYPE = 98
        private const val ORIGINAL_REFERENCE_IMAGE_SUB_TYPE = 100
        private const val GENERATE_NINE_GRID_SUB_TYPE = 119
        private const val GENERATE_POSTER_SUB_TYPE_TEXT = 120
        private const val GENERATE_POSTER_SUB_TYPE_IMAGE = 121
        private const val AUDIT_RETRY_LIMIT = 10
        /**
         * This is in milliseconds and is used as the timer delay between asset polls.
         */
        private const val AUDIT_RETRY_DELAY = 3_000
        private const val MAX_PENDING_PROMPT_INPUT_ECHO_TEXTS = 8
    }

    private var lastPayload: GenerationPayloadInfo? = null
    private var textAuditVersion = 0
    private var uploadSessionId = 0
    private val skillViewModel = GenerationSkillViewModel()
    private var lastStructuredPromptDisplayText = ""
    private val pendingPromptInputEchoTexts = mutableListOf<String>()

    private fun applyInitialData(payload: GenerationPayloadInfo?, taskType: Int, lastAction: Int) {
        // Any task type other than 49 is treated as 48.
        if (taskType == 49) {
            currentTaskType = 49
        } else {
            currentTaskType = 48
        }
        currentSource = generationSourceForSubTask(lastAction)
        // A payload takes precedence over lastAction. The 119–121 branches below run only without
        // a payload.
        if (payload != null) {
            applyPayload(payload)
            return
        }
        when (lastAction) {
            119 -> applyDefaultNineGridSkill()
            120 -> applyDefaultPosterSkillForSource(POSTER_SOURCE_TEXT)
            121 -> applyDefaultPosterSkillForSource(POSTER_SOURCE_IMAGE)
            else -> {
                refreshTips(false)
                scheduleTextAudit()
            }
        }
    }

    private fun applyDefaultNineGridSkill() {
        val firstGroupId = skillViewModel.nineGridOptions.firstOrNull()?.id
        // If there are no nine-grid options, this falls back to the plain prompt flow.
        if (firstGroupId == null) {
            refreshTips(false)
            scheduleTextAudit()
            return
        }
        selectNineGridSkill(firstGroupId)
    }

    private fun applyDefaultPosterSkillForSource(source: Int) {
        // Any value other than the image source is clamped to the text source.
        currentSource = if (source == POSTER_SOURCE_IMAGE) POSTER_SOURCE_IMAGE else POSTER_SOURCE_TEXT
        refreshTips(false)
        applyDefaultPosterSkill()
    }

    private fun applyPayload(payload: GenerationPayloadInfo) {
        lastPayload = payload
        // This must run before the skill prompt is applied, because that step reads currentSource.
        syncTaskStateWithPayload(payload)
        applySkillPromptFromPayload(payload)
        syncResolutionWithPayload(payload)
        // This runs after the payload resolution sync, so nine-grid mode overrides any resolution
        // the payload carried.
        enforceOneToOneResolutionForNineGrid()
        refreshTips(false)
        val referImage = payloadPreviewReferImage(payload)
        if (referImage != null) {
            setImageSource(referImage.url)
            // The preview and AUDITING status are shown immediately, and the asset binding then
            // finishes asynchronously.
            setImageAuditStatus(GenerationAuditStatus.AUDITING)
            pager.lifecycleScope.launch {
                bindReferImage(referImage)
            }
        } else if (hasEntryReferenceImage()) {
            restoreEntryReferenceImageIfNeeded()
        } else {
            clearReferImageState()
        }
        scheduleTextAudit()
    }

    private fun applySkillPromptFromPayload(payload: GenerationPayloadInfo) {
        val isNineGridPayload = isNineGridPayload(payload)
        val isPosterPayload = isPosterPayload(payload)
        when {
            // Nine grid is checked before poster, so a payload carrying both a nine-grid marker
            // and a poster style is treated as nine grid.
            isNineGridPayload -> {
                // A payload marked only by sub type 119 has a blank type, so this default is used.
                payloadNineGridType = payload.nineGridType.ifBlank { "shop-nine-grid" }
                payloadPosterPromptActive = false
                payloadPosterStyleTitle = ""
                setPlainPromptInputMode(false)
                applyStructuredPrompt(
                    skillViewModel.applyNineGridPayload(
                        payloadNineGridType,
                        currentSource,
                        payload.prompt
                    )
                )
                selectOneToOneResolution()
            }

            isPosterPayload -> {
                payloadNineGridType = ""
                payloadPosterPromptActive = true
                payloadPosterStyleTitle = payload.posterStyle
                setPlainPromptInputMode(false)
                applyStructuredPrompt(
                    skillViewModel.applyPosterPayload(
                        payloadPosterStyleTitle,
                        currentSource,
                        payload.prompt
                    )
                )
            }

            else -> {
                clearPayloadSkillState()
                skillViewModel.clear(currentSource)
                setSkillPopupMode(skillViewModel.popupMode)
                // A blank payload prompt leaves the existing promptText in place, but a render is
                // still triggered.
                if (payload.prompt.isNotBlank()) {
                    val promptResult = limitPromptText(payload.prompt)
                    promptText = promptResult.first
                    println("[PromptChange] applyPayload: plainPrompt text='$promptText'")
                }
                notifyPromptChanged()
            }
        }
    }

    private fun clearPayloadSkillState() {
        setPlainPromptInputMode(false)
        payloadNineGridType = ""
        payloadPosterPromptActive = false
        payloadPosterStyleTitle = ""
    }

    private fun isNineGridGenerationActive(): Boolean =
        payloadNineGridType.isNotBlank() || skillViewModel.isNineGridPromptActive()

    private fun isPosterGenerationActive(): Boolean =
        payloadPosterPromptActive || skillViewModel.isPosterPromptActive()

    private fun selectedNineGridTypeForRequest(): String =
        payloadNineGridType.ifBlank { skillViewModel.selectedNineGridType() }

    private fun isPromptOptionalNineGridGenerationActive(): Boolean =
        isNineGridGenerationActive() && skillViewModel.isPromptOptionalNineGridType(selectedNineGridTypeForRequest())

    private fun shouldAuditPromptForGeneration(): Boolean =
        promptText.trim().isNotBlank()

    private fun isPromptReadyForGeneration(): Boolean =
        shouldAuditPromptForGeneration() || isPromptOptionalNineGridGenerationActive()

    private fun selectedPosterStyleTitleForRequest(): String =
        payloadPosterStyleTitle.ifBlank { skillViewModel.selectedPosterStyleTitle() }

    private fun applyStructuredPrompt(
        structuredPrompt: GenerationStructuredPrompt,
        isNineGrid: Boolean = isNineGridGenerationActive()
    ) {
        println(
            "[PromptChange] applyStructuredPrompt: displayText='${structuredPrompt.displayText}' rawPrompt='${structuredPrompt.rawPrompt}' textInputState='${structuredPrompt.textInputState.text}' nineGrid=$isNineGrid skillId=${structuredPrompt.selectedSkillId}"
        )
        // The outgoing prompt and the last structured display text are queued before being
        // replaced, so consumePendingPromptInputEchoText can later recognise them as echoes.
        enqueuePendingPromptInputEchoText(promptText)
        enqueuePendingPromptInputEchoText(lastStructuredPromptDisplayText)
        val promptResult = limitPromptText(structuredPrompt.rawPrompt)
        // The comparison uses the length-limited text, so a new audit is scheduled only when the
        // stored prompt actually changes.
        val isSamePrompt = promptResult.first == promptText
        promptText = promptResult.first
        setSkillPopupMode(skillViewModel.popupMode)
        notifyPromptChanged()
        syncResolutionForNineGridMode(isNineGrid)
        if (!isSamePrompt) {
            scheduleTextAudit()
        }
        // This is stored last, so the next call queues the display text that was shown until then.
        lastStructuredPromptDisplayText = structuredPrompt.displayText
    }

    internal fun notifyPromptChanged() {
        promptRenderVersion += 1
    }

    // Keeps the most recent prompt texts, dropping the oldest beyond the limit.
    private fun enqueuePendingPromptInputEchoText(text: String) {
        if (text.isBlank()) {
            return
        }
        // Removing first moves a repeated text to the newest end, so the list never holds
        // duplicates. With the limit of 8, a ninth distinct text evicts the oldest.
        pendingPromptInputEchoTexts.remove(text)
        pendingPromptInputEchoTexts.add(text)
        while (pendingPromptInputEchoTexts.size > MAX_PENDING_PROMPT_INPUT_ECHO_TEXTS) {
            pendingPromptInputEchoTexts.removeAt(0)
        }
    }

    private fun consumePendingPromptInputEchoText(text: String): Boolean {
        if (text.isBlank()) {
            return false
        }
        val index = pendingPromptInputEchoTexts.indexOf(text)
        if (index < 0) {
            return false
        }
        // Only the first match is removed, and blank text never matches because it is never
        // queued.
        pendingPromptInputEchoTexts.removeAt(index)
        return true
    }

    // Maps a sub task to its variant with or without a reference asset.
    private fun normalizeImageSubTaskType(subTaskType: Int, payload: GenerationPayloadInfo?): Int {
        val hasReference = payload != null && hasReferenceAsset(payload)
        // For example, 95 with a reference becomes 96, and 100 without one becomes 95. 97 and 98
        // swap on the reference. 119 and 121 pass through unchanged, and any unknown value falls
        // back to 95.
        return when (subTaskType) {
            DEFAULT_IMAGE_SUB_TYPE -> if (hasReference) TEXT_IMAGE_SUB_TYPE else DEFAULT_IMAGE_SUB_TYPE
            TEXT_IMAGE_SUB_TYPE -> TEXT_IMAGE_SUB_TYPE
            IMAGE_TO_TEXT_SUB_TYPE,
            VIDEO_TO_TEXT_SUB_TYPE -> if (hasReference) VIDEO_TO_TEXT_SUB_TYPE else IMAGE_TO_TEXT_SUB_TYPE
            ORIGINAL_REFERENCE_IMAGE_SUB_TYPE -> if (hasReference) TEXT_IMAGE_SUB_TYPE else DEFAULT_IMAGE_SUB_TYPE
            GENERATE_NINE_GRID_SUB_TYPE,
            GENERATE_POSTER_SUB_TYPE_IMAGE -> subTaskType

            GENERATE_POSTER_SUB_TYPE_TEXT -> if (hasReference) GENERATE_POSTER_SUB_TYPE_IMAGE else GENERATE_POSTER_SUB_TYPE_TEXT
            else -> DEFAULT_IMAGE_SUB_TYPE
        }
    }

    private fun syncTaskStateWithPayload(payload: GenerationPayloadInfo) {
        val subTaskType = when {
            isNineGridPayload(payload) -> GENERATE_NINE_GRID_SUB_TYPE
            isPosterPayload(payload) -> posterPayloadSubTaskType(payload)
            payload.taskSubType != null -> normalizeImageSubTaskType(payload.taskSubType, payload)
            else -> generationDefaultSubTask(currentTaskType, if (hasReferenceAsset(payload)) POSTER_SOURCE_IMAGE else POSTER_SOURCE_TEXT)
        }

        val payloadTaskType = generationTaskTypeForSubTask(subTaskType)
        // An explicit 49 or 48 on the payload wins. Next, a current 49 is kept, then the type
        // derived from the sub task is used. Anything else becomes 48.
        currentTaskType = when {
            payload.taskType == 49 -> 49
            payload.taskType == 48 -> 48
            currentTaskType == 49 -> 49
            payloadTaskType == 49 -> 49
            else -> 48
        }
        currentSource = generationSourceForPayload(subTaskType, payload)
    }

    private fun generationSourceForPayload(subTaskType: Int, payload: GenerationPayloadInfo?): Int =
        when {
            payload != null && hasReferenceAsset(payload) -> POSTER_SOURCE_IMAGE
            else -> POSTER_SOURCE_TEXT
        }

    private fun isNineGridPayload(payload: GenerationPayloadInfo): Boolean =
        payload.nineGridType.isNotBlank() || payload.taskSubType == GENERATE_NINE_GRID_SUB_TYPE

    private fun isPosterPayload(payload: GenerationPayloadInfo): Boolean =
        payload.posterStyle.isNotBlank() ||
            payload.taskSubType == GENERATE_POSTER_SUB_TYPE_TEXT ||
            payload.taskSubType == GENERATE_POSTER_SUB_TYPE_IMAGE

    private fun posterPayloadSubTaskType(payload: GenerationPayloadInfo): Int =
        when {
            payload.taskSubType == GENERATE_POSTER_SUB_TYPE_TEXT -> normalizeImageSubTaskType(GENERATE_POSTER_SUB_TYPE_TEXT, payload)
            payload.taskSubType == GENERATE_POSTER_SUB_TYPE_IMAGE -> normalizeImageSubTaskType(GENERATE_POSTER_SUB_TYPE_IMAGE, payload)
            hasReferenceAsset(payload) -> GENERATE_POSTER_SUB_TYPE_IMAGE
            else -> GENERATE_POSTER_SUB_TYPE_TEXT
        }

    private suspend fun bindReferImage(referImage: GenerationReferImage) {
        // An owned asset already has an id, so creation and polling are skipped.
        if (isOwnAsset()) {
            setImageSource(referImage.url)
            uploadedAssetId = referImage.resourceId
            setImageAuditStatus(GenerationAuditStatus.SUCCESS)
            return
        }
        // A non-blank URL creates a new asset. Without a URL, the existing resource id is reused.
        val assetId = if (referImage.url.isNotBlank()) {
            repository.createAsset(referImage.url, currentTaskType)
        } else {
            referImage.resourceId.ifBlank { "" }
        }
        // A blank asset id, from either path, marks the image as failed and skips polling.
        if (assetId.isBlank()) {
            setImageAuditStatus(GenerationAuditStatus.FAIL)
            return
        }
        uploadedAssetId = assetId
        startAssetReadyPoll(assetId, 0)
    }

    private fun uploadPickedImage(source: String) {
        clearEntryReferenceImage()
        // Each pick gets a new session id, which is passed to the upload task so it can be told
        // apart from later picks.
        val sessionId = ++uploadSessionId
        setTimeout(pager.pagerId, 0) {
            setImageSource(source)
            uploadedAssetId = ""
            setImageAuditStatus(GenerationAuditStatus.AUDITING)
            setUploadingImage(true)
            pager.lifecycleScope.launch {
                uploadPickedImageTask(this@GenerationPageViewModel, source, sessionId)
            }
        }
    }

    /**
     * Retry 0 polls at once and sets the busy message. Retries 1–9 each wait 3000 ms, so about 27
     * s of waiting covers ten polls before retry 10 reports a timeout.
     */
    private fun startAssetReadyPoll(assetId: String, retry: Int) {
        if (retry >= AUDIT_RETRY_LIMIT) {
            setImageAuditStatus(GenerationAuditStatus.FAIL)
            setBusyMessage("")
            bridge.toast("图片审核超时，请稍后重试")
            return
        }
        if (retry == 0) {
            setBusyMessage("参考图审核中")
        }
        val delayMs = if (retry == 0) 0 else AUDIT_RETRY_DELAY
        setTimeout(pager.pagerId, delayMs) {
            pager.lifecycleScope.launch {
                pollAssetReady(this@GenerationPageViewModel, assetId, retry)
            }
        }
    }

    /**
     * The version is bumped before the blank check, so even a cleared prompt invalidates any timer
     * still waiting from an earlier edit. A blank or whitespace-only prompt fails at once and
     * never reaches the server.
     */
    private fun scheduleTextAudit() {
        val version = ++textAuditVersion
        if (promptText.trim().isBlank()) {
            setTextAuditStatus(GenerationAuditStatus.FAIL)
            return
        }
        setTextAuditStatus(GenerationAuditStatus.AUDITING)
        setTimeout(pager.pagerId, 700) {
            // Debounce: the 700 ms timer only polls if no newer scheduleTextAudit call has run in
            // the meantime. Otherwise it drops itself.
            if (version != textAuditVersion) {
                return@setTimeout
            }
            pager.lifecycleScope.launch {
                pollTextAudit(this@GenerationPageViewModel, version)
            }
        }
    }

    /**
     * The order matters. A nine-grid request may go out with an empty prompt if its type is
     * prompt-optional, but a poster request needs a non-blank prompt.
     */
    private fun buildGenerationRequest(): JSONObject =
        when {
            (isNineGridGenerationActive() && isPromptReadyForGeneration()) -> buildNineGridGenerationRequest().applyTaskTagIfNeeded()
            (isPosterGenerationActive() && promptText.trim().isNotBlank()) -> buildPosterGenerationRequest().applyTaskTagIfNeeded()
            shouldUseArtworkVideoDetailMakeSameRequest() -> buildArtworkVideoDetailMakeSameRequest().applyTaskTagIfNeeded()
            shouldUseInspirationImageMakeSameRequest() -> buildInspirationImageMakeSameRequest().applyTaskTagIfNeeded()
            else -> {
                val target = selectedTargetSize()
                val payload = JSONObject()
                payload.put("prompt", promptText)
                // Task type 49 requests one result, and every other type requests four.
                payload.put("generate_num", if (currentTaskType == 49) 1 else 4)
                // Sizes from the payload win over the current selection, and the value is 0 when
                // neither is set. The pair is read as width first, then height.
                payload.put("target_height", lastPayload?.targetHeight ?: target?.second ?: 0)
                payload.put("target_width", lastPayload?.targetWidth ?: target?.first ?: 0)
                payload.put("model", currentModel())
                // A reference image is sent only in image source mode with an uploaded asset id.
                if (currentSource == 1 && uploadedAssetId.isNotBlank()) {
                    payload.put("refer_images", JSONArray().apply {
                        put(JSONObject().apply {
                            put("resource_id", uploadedAssetId)
                            put("resource_type", "RESOURCE_TYPE_ASSET")
                        })
                    })
                }
                JSONObject().apply {
                    put("task_type", currentTaskType)
                    put("task_sub_type", currentRequestSubTaskValue())
                    put("payload_info", payload)
                }.applyTaskTagIfNeeded()
            }
        }

    /**
     * This mutates the receiver and returns it. The tag is added only when a template id is set.
     */
    private fun JSONObject.applyTaskTagIfNeeded(): JSONObject {
        if (pageData.templateId.isNotBlank()) {
            put("task_tag", JSONObject().apply {
                put("template_id", pageData.templateId)
            })
        }
        return this
    }
}
