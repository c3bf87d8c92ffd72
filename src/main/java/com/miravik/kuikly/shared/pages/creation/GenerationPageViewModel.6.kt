package com.miravik.kuikly.shared.pages.creation

import com.miravik.kuikly.shared.model.GenerationAuditStatus
import com.miravik.kuikly.shared.model.GenerationPayloadInfo
import com.miravik.kuikly.shared.model.GenerationReferImage
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.InputSpan
import com.tencent.kuikly.core.views.InputSpans
import com.tencent.kuikly.core.views.TextInputState

class GenerationPageViewModel {
    private var entryReferenceImage: GenerationReferImage? = null
    private var entryReferenceRemoved = false
    internal val pager: Pager
    private var lastPayload: GenerationPayloadInfo? = null
    private val skillViewModel: GenerationSkillViewModel
    private var promptLengthToastLocked = false
    private var voiceLastSetText: String? = null
    private var suppressStructuredPromptRecovery = false
    private var lastStructuredPromptDisplayText: String? = null
    private var lastPolishPrompt: String? = null
    internal var uploadSessionId = 0

    fun applyAiPolishPrompt() {
        if (aiPolishResultPrompt.isNullOrBlank()) return
        println("[PromptChange] applyAiPolishPrompt: polished='$aiPolishResultPrompt'")
        lastPolishPrompt = ""

        // Captured before the fields below are cleared.
        val polished = aiPolishResultPrompt.orEmpty()
        aiPolishResultTitle = ""
        aiPolishResultPrompt = ""
        aiPolishTextRenderHeight = 0f
        // With a skill selected, the polished text replaces the user body with the caret at its
        // end. It may be truncated to the length limit.
        if (skillViewModel.structuredPrompt.selectedSkillId != null) {
            applyStructuredPrompt(
                skillViewModel.updateUserBody(
                    polished,
                    polished.length,
                    polished.length,
                    promptLengthLimit()
                )
            )
            if (skillViewModel.consumePromptTextTruncated()) showPromptLengthExceededToast()
        } else {
            handlePromptInputStateChange(
                TextInputState(
                    polished,
                    polished.length,
                    polished.length
                )
            )
        }
        // Deferred to a later tick so the popup closes after the prompt change has been handled.
        setTimeout(pager.pagerId, 0) { dismissSkillPopup() }
    }

    fun dismissSkillPopup() {
        skillViewModel.dismissPopup()
        skillPopupMode = skillViewModel.popupMode
    }

    fun applyDefaultPosterSkill() {
        // Taken before the skill changes so applyStructuredPrompt can compare the old and new lock
        // state.
        val previousResolutionLocked = isNineGridGenerationActive()
        clearPayloadSkillState()
        pageData = pageData.copy(makeSameTemplateId = "")
        applyStructuredPrompt(skillViewModel.applyDefaultPosterTemplate(currentSource), previousResolutionLocked)
    }

    fun selectNineGridSkill(id: String) {
        val previousResolutionLocked = isNineGridGenerationActive()
        clearPayloadSkillState()
        pageData = pageData.copy(makeSameTemplateId = "")
        val targetSource = skillViewModel.targetSourceForNineGridOption(id, currentSource)
        val prompt = skillViewModel.applyNineGridOption(
            id = id,
            targetSource = targetSource,
        )
        // The source is switched before the prompt is applied, and the skill is not carried over.
        if (targetSource != currentSource) {
            changeSource(targetSource, keepSkillForSourceChange = false)
        }
        applyStructuredPrompt(prompt, previousResolutionLocked)
    }

    fun openPosterStylePickerFromToken() {
        skillViewModel.openPosterStylePickerFromToken()
        skillPopupMode = skillViewModel.popupMode
    }

    fun selectPosterStyle(id: String) {
        val previousResolutionLocked = isNineGridGenerationActive()
        clearPayloadSkillState()
        pageData = pageData.copy(makeSameTemplateId = "")
        applyStructuredPrompt(skillViewModel.selectPosterStyle(id), previousResolutionLocked)
    }

    fun handlePromptInputStateChange(state: TextInputState): TextInputState? {
        println(
            "[PromptChange] handlePromptInputStateChange: text='${state.text}' sel=(${state.selectionStart},${state.selectionEnd}) voiceListening=$isVoiceListening voiceLastSet='$voiceLastSetText' plain=$plainPromptInputMode structured=${skillViewModel.structuredPrompt.selectedSkillId}"
        )
        // While suppressed, input events change nothing and native keeps its state.
        if (suppressStructuredPromptRecovery) {
            println("[PromptChange] handlePromptInputStateChange: SKIP (suppressStructuredPromptRecovery)")
            return null
        }
        val previousResolutionLocked = isNineGridGenerationActive()
        val sanitizedState = skillViewModel.sanitizePromptInputState(state)
        if (plainPromptInputMode) {
            val (text, truncated) = limitPromptText(sanitizedState.text)
            if (truncated) showPromptLengthExceededToast()
            val changed = text != promptText
            promptText = text
            notifyPromptChanged()
            syncResolutionForNineGridMode(previousResolutionLocked)
            if (changed) scheduleTextAudit()
            // Returns a state only when sanitizing or limiting changed the text. The caret then
            // goes to the end.
            return TextInputState(text, text.length, text.length).takeIf { text != state.text }
        }
        val structuredPrompt = skillViewModel.structuredPrompt
        // When native reports back the state we pushed, it is not re-applied. A corrected state is
        // returned only if sanitizing altered it.
        if (structuredPrompt.selectedSkillId != null && isPromptInputNativeEcho(sanitizedState, structuredPrompt)) {
            return sanitizedState.takeIf { it != state }
        }
        val promptState = if (structuredPrompt.selectedSkillId != null) {
            skillViewModel.clampPromptSelection(sanitizedState)
        } else {
            sanitizedState
        }
        val updatedPrompt = if (structuredPrompt.selectedSkillId != null) {
            skillViewModel.deleteAtomicPrefixIfNeeded(
                prompt = structuredPrompt,
                nextText = promptState.text,
                nextSelectionStart = promptState.selectionStart,
                nextSelectionEnd = promptState.selectionEnd,
                maxLength = promptLengthLimit(),
            )
        } else {
            skillViewModel.updateUserBody(
                nextText = promptState.text,
                nextSelectionStart = promptState.selectionStart,
                nextSelectionEnd = promptState.selectionEnd,
                maxLength = promptLengthLimit(),
            )
        }
        // Read right after the update that may set it and before applyStructuredPrompt, so the
        // toast reflects this edit only.
        val truncated = skillViewModel.consumePromptTextTruncated()
        applyStructuredPrompt(updatedPrompt, previousResolutionLocked)
        if (truncated) showPromptLengthExceededToast()
        // Null tells the caller to leave the native input as it is.
        return correctedPromptInputState(state, updatedPrompt.textInputState, updatedPrompt.promptLength())
    }

    fun onPromptLengthBeyondLimit() {
        showPromptLengthExceededToast()
    }

    /**
     * With no length limit there is no toast. Otherwise it is shown at most once per 2000 ms.
     */
    private fun showPromptLengthExceededToast() {
        if (promptLengthLimit() == null) return
        if (promptLengthToastLocked) return
        promptLengthToastLocked = true
        bridge.toast("最多可以输入500字")
        setTimeout(pager.pagerId, 2000) {
            promptLengthToastLocked = false
        }
    }

    /**
     * Returns null when native already matches, or when the text length is unchanged and the
     * logical prompt is still under the limit, so native keeps its own edit. A length change, or
     * reaching the limit (e.g. 500 of 500), pushes the logical state back.
     */
    private fun correctedPromptInputState(
        current: TextInputState,
        logical: TextInputState,
        logicalLength: Int,
    ): TextInputState? {
        if (
            current.text == logical.text &&
            current.selectionStart == logical.selectionStart &&
            current.selectionEnd == logical.selectionEnd
        ) return null
        val limit = promptLengthLimit()
        if (
            current.text.length == logical.text.length &&
            (limit == null || logicalLength < limit)
        ) return null
        return logical
    }

    /**
     * Order matters. A pending echo is consumed first, and later checks are skipped once one
     * matches.
     */
    private fun isPromptInputNativeEcho(current: TextInputState, prompt: GenerationStructuredPrompt): Boolean {
        if (consumePendingPromptInputEchoText(current.text)) return true
        if (prompt.isBodyHintNativeEcho(current.text)) return true
        if (
            current.text == prompt.textInputState.text &&
            current.selectionStart == prompt.textInputState.selectionStart &&
            current.selectionEnd == prompt.textInputState.selectionEnd
        ) {
            return true
        }
        // Text equal to the last plain prompt but not to the structured display text is treated as
        // a stale echo of the plain prompt, not as a new edit.
        return current.text == promptText && current.text != prompt.displayText
    }

    fun promptInputState(): TextInputState {
        // The value is unused. The read ties this result to promptRenderVersion so it is
        // re-evaluated when that changes.
        promptRenderVersion
        if (plainPromptInputMode) {
            val text = promptText ?: ""
            return TextInputState(
                text = text,
                selectionStart = text.length,
                selectionEnd = text.length,
            )
        }
        val skillState = skillViewModel.promptInputState()
        // When the structured prompt has no text but plain text exists, the plain text is shown
        // with the caret at the end.
        if (skillState.text.isNullOrBlank() && !promptText.isNullOrBlank()) {
            val text = promptText ?: ""
            return TextInputState(
                text = text,
                selectionStart = text.length,
                selectionEnd = text.length,
            )
        }
        return skillState
    }

    fun promptInputBodyMeasurementText(): String {
        promptRenderVersion
        if (plainPromptInputMode) return promptText ?: ""
        val structuredPrompt = skillViewModel.structuredPrompt
        if (structuredPrompt.displayText.isNullOrBlank() && !promptText.isNullOrBlank()) {
            return promptText ?: ""
        }
        return skillViewModel.promptInputBodyMeasurementText()
    }

    fun promptInlineTagsReservedWidth(): Float {
        promptRenderVersion
        return skillViewModel.promptInlineTagsReservedWidth()
    }

    /**
     * 仅在 [beginPromptInputEditing] 之后允许把状态回写给原生 InputView。
     */
    fun shouldSyncPromptInputStateToNative(): Boolean {
        return promptInputEditing
    }

    fun beginPromptInputEditing() {
        promptInputEditing = true
    }

    fun endPromptInputEditing() {
        promptInputEditing = false
        // 文本框结束编辑 → 停止语音识别。
        if (isVoiceListening) {
            println("[voice] input editing ended → stopVoiceRecognition")
            stopVoiceRecognition()
        }
    }

    fun promptInputSpans(): InputSpans {
        promptRenderVersion
        if (plainPromptInputMode) return plainPromptInputSpans()
        if (skillViewModel.structuredPrompt.displayText.isBlank() && !promptText.isNullOrBlank()) {
            return plainPromptInputSpans()
        }
        return skillViewModel.promptInputSpans()
    }

    private fun plainPromptInputSpans(): InputSpans {
        return InputSpans().addSpan(
            InputSpan().apply {
                text(promptText ?: "")
                fontSize(15f)
                lineHeight(generationPromptInputLineHeight())
                color(Color(0xEBFFFFFFL))
                fontWeightNormal()
            }
        )
    }

    /**
     * Only for source 1 with an uploaded asset or image. Payload references are taken from
     * variableImages, then referImages, then resourceUrl, using the first non-empty one.
     */
    private fun artworkVideoDetailMakeSameReferences(): List<GenerationReferImage> {
        if (currentSource != 1) return emptyList()
        val hasExplicitSingleImage = uploadedAssetId.isNotBlank() || imageSource.isNotBlank()
        if (!hasExplicitSingleImage) return emptyList()
        val sourceRefs = lastPayload?.variableImages
            ?.takeIf { it.isNotEmpty() }
            ?: lastPayload?.referImages?.takeIf { it.isNotEmpty() }
            ?: lastPayload?.resourceUrl?.takeIf { it.isNotBlank() }
                ?.let { listOf(GenerationReferImage(url = it)) }
            ?: emptyList()
        val first = sourceRefs.firstOrNull()
        val result = mutableListOf<GenerationReferImage>()
        // The first entry merges the current upload with the first payload reference. The upload's
        // id and url win, and the type falls back to "RESOURCE_TYPE_ASSET".
        result.add(
            GenerationReferImage(
                resourceId = uploadedAssetId.ifBlank { first?.resourceId.orEmpty() },
                resourceType = first?.resourceType?.ifBlank { "RESOURCE_TYPE_ASSET" } ?: "RESOURCE_TYPE_ASSET",
                rawResourceType = first?.rawResourceType ?: first?.resourceType?.ifBlank { "RESOURCE_TYPE_ASSET" } ?: "RESOURCE_TYPE_ASSET",
                url = imageSource.ifBlank { first?.url.orEmpty() },
            )
        )
        // Later references are kept only if they have an id or url.
        sourceRefs.drop(1).forEach { ref ->
            if (ref.resourceId.isNotBlank() || ref.url.isNotBlank()) result.add(ref)
        }
        // Dedup keys on resourceId, or url when the id is blank. The first occurrence is kept, so
        // the merged entry wins.
        return result
            .distinctBy { it.resourceId.ifBlank { it.url } }
    }

    fun hasStructuredPromptActive(): Boolean {
        promptRenderVersion
        if (plainPromptInputMode) return false
        return skillViewModel.structuredPrompt.selectedSkillId != null
    }

    fun shouldShowPromptClearButton(): Boolean {
        promptRenderVersion
        if (plainPromptInputMode) return !promptText.orEmpty().trim().isBlank()
        return if (skillViewModel.structuredPrompt.selectedSkillId != null) {
            skillViewModel.hasClearableText()
        } else {
            !promptText.orEmpty().trim().isBlank()
        }
    }

    fun clearPromptText(): TextInputState {
        // A structured prompt keeps its tags. Otherwise the skill is cleared for the current
        // source.
        if (!plainPromptInputMode && skillViewModel.structuredPrompt.selectedSkillId != null) {
            val prompt = skillViewModel.clearTextKeepingTags()
            applyStructuredPrompt(prompt)
            return prompt.textInputState
        }
        skillViewModel.clear(currentSource)
        skillPopupMode = skillViewModel.popupMode
        lastStructuredPromptDisplayText = ""
        // Notify and audit only when there was text to remove.
        if ((promptText?.length ?: 0) > 0) {
            promptText = ""
            notifyPromptChanged()
            scheduleTextAudit()
        }
        return TextInputState("")
    }

    fun selectResolution(code: String) {
        // Nine-grid generation always uses 1:1, whatever code is passed.
        if (isNineGridGenerationActive()) {
            selectOneToOneResolution()
            return
        }
        selectedResolutionCode = code
    }

    fun selectedResolutionCodeForDisplay(): String {
        promptRenderVersion
        return selectedResolution()?.code.orEmpty()
    }

    fun isResolutionOptionLocked(code: String): Boolean {
        promptRenderVersion
        return isNineGridGenerationActive() && !isOneToOneResolutionCode(code)
    }

    fun removeReferImage() {
        clearEntryReferenceImage()
        clearReferImageState()
    }

    fun cancelImageUpload() {
        // Any upload started before this call carries an older uploadSessionId.
        uploadSessionId += 1
        uploadingImage = false
        clearReferImageState()
        busyMessage = ""
    }

    private fun GenerationPayloadInfo.hasReferenceAsset(): Boolean {
        println("[morgan]GenerationPayloadInfo.hasReferenceAsset():$variableImages,${referImages},$resourceUrl,$sourceImageUrls")
        return variableImages.isNotEmpty() ||
                referImages.isNotEmpty() ||
                resourceUrl.isNotBlank() ||
                sourceImageUrls?.any { it.isNotBlank() } == true
    }

    private fun pickDefaultResolution() {
        if (isNineGridGenerationActive()) {
            selectOneToOneResolution()
            return
        }
        // A still-offered selection is kept. Otherwise the default is chosen.
        if (selectedResolutionCode.isNotBlank() && resolutions.any { it.code == selectedResolutionCode }) {
            return
        }
        selectDefaultResolution()
    }

    private fun syncResolutionWithPayload(payloadInfo: GenerationPayloadInfo) {
        // Nine-grid ignores the payload's target size and forces 1:1.
        if (payloadInfo.isNineGridPayload() || isNineGridGenerationActive()) {
            selectOneToOneResolution()
            return
        }
        val width = payloadInfo.targetWidth
        val height = payloadInfo.targetHeight
        if (width == null || height == null) return
        // For example, 1080 and 1920 give "1080x1920". It is applied only if that code is offered,
        // and a missing dimension changes nothing.
        val resolutionCode = "${width}x${height}"
        if (resolutions.any { it.code == resolutionCode }) {
            selectedResolutionCode = resolutionCode
        }
    }

    private fun clearReferImageState() {
        imageSource = ""
        uploadedAssetId = ""
        imageAuditStatus = GenerationAuditStatus.FAIL
    }

    private fun hasEntryReferenceImage(): Boolean {
        val referenceImage = entryReferenceImage ?: return false
        // Once removed, the entry image counts as absent even if one is still set.
        return !entryReferenceRemoved &&
            (referenceImage.resourceId.isNotBlank() ||
            referenceImage.url.isNotBlank())
    }

    private fun clearEntryReferenceImage() {
        entryReferenceRemoved = true
        entryReferenceImage = null
    }

    private fun shouldKeepArtworkVideoDetailMakeSameImageState(): Boolean {
        return isInspirationMakeSameEntry() && currentTaskType == 49
    }
}
