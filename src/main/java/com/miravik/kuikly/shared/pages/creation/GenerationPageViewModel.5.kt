package com.miravik.kuikly.shared.pages.creation

import com.miravik.kuikly.shared.utils.parseBridgeJson
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.TextInputState

class GenerationPageViewModel(
    internal val pager: Pager,
    private val skillViewModel: GenerationSkillViewModel
) {

    /**
     * Extract the body text to edit by voice.
     *
     * - TextInput mode (`voiceWasStructuredMode == false`): remove the prompt tags,
     *   return the display text as-is; cursor is a plain index;
     * - Structured-prompt mode (`voiceWasStructuredMode == true`): use `skillViewModel.currentUserBody()`
     *   to get the user body; cursor maps back to `editableBodyRange` via
     *   `rawCursor - editableBodyRange.first + bodyPrefixLength`.
     */
    private fun extractVoiceBodyAndCursor(state: com.tencent.kuikly.core.views.TextInputState): Pair<String, Int> {
        if (!voiceWasStructuredMode) {
            val clean = sanitizePromptInputStateByRemovingPromptTags(state, "")
            // Clamp so a stale selection can never index past the sanitized text.
            val cursor = clean.selectionStart.coerceIn(0, clean.text.length)
            return clean.text to cursor
        }
        val structured = skillViewModel.structuredPrompt
        var bodyText = skillViewModel.currentUserBody()
        if (bodyText.isBlank()) {
            // User body is blank; read editableBodyRange directly from display text and ignore the visible body hint.
            val range = structured.editableBodyRange
            // A range with first > last (empty) or one that ends past the display text yields an
            // empty body instead of throwing.
            bodyText = if (range.first <= range.last && range.last < state.text.length) {
                state.text.substring(range.first, range.last + 1)
            } else ""
            // A visible hint sits inside the body range, so hint text is treated as no body at
            // all.
            if (structured.bodyHintVisible && structured.bodyHint.isNotBlank() && bodyText == structured.bodyHint) {
                bodyText = ""
            }
        }
        if (bodyText.isBlank()) {
            println("[voice] extractBody structured: body empty, cursor=0")
            return "" to 0
        }
        val bodyPrefix = if (structured.promptPrefixVisible) structured.displayPromptPrefix else ""
        val baseText = bodyPrefix + bodyText
        // Example: rawCursor 12, editableBodyRange.first 10, prefix length 4 gives a body cursor
        // of 6, clamped to 0..baseText.length.
        val rawCursor = state.selectionStart.coerceIn(0, state.text.length)
        // Body text cursor inside display text = rawCursor - editableBodyRange.first,
        // shifted by the prefix length to index into bodyPrefix + bodyText.
        val splitableCursor = (rawCursor - structured.editableBodyRange.first + bodyPrefix.length)
            .coerceIn(0, baseText.length)
        println(
            "[voice] extractBody structured: body='$bodyText' displayLen=${state.text.length} " +
                "rawCursor=$rawCursor splitableCursor=$splitableCursor prefixLen=${bodyPrefix.length}"
        )
        return baseText to splitableCursor
    }

    fun stopVoiceRecognition() {
        if (voiceListening) {
            // voiceListening is left unchanged here, and the position fields are kept, because the
            // SDK can still deliver callbacks after the stop call.
            println("[voice] stopVoiceRecognition called — keep position state for delayed SDK callbacks")
            bridge.stopVoiceRecognition()
            voiceVolume = 0f
        }
    }

    private fun syncVoiceConfirmButtonsVisible() {
        voiceConfirmButtonsVisible = voiceRecognitionCompleted && voiceDialogText.isNotEmpty()
        // The tick mirrors visibility: 1 when the buttons show, 0 otherwise.
        voiceAnimationTick = if (voiceConfirmButtonsVisible) 1 else 0
        println("[voiceBtn] syncVoiceConfirmButtonsVisible: visible=$voiceConfirmButtonsVisible  tick=$voiceAnimationTick  completed=$voiceRecognitionCompleted  text='$voiceDialogText'")
    }

    fun onVoiceDialogCancel() {
        println("[voice] dialog cancel — stop voice and dismiss dialog")
        voiceCancelled = true
        voiceTargetIsDialog = false
        showVoiceDialog = false
        // Stop before clearing voiceListening, since stopVoiceRecognition only calls the bridge
        // while voiceListening is true. voiceCancelled is already set, so late finish, slice and
        // segment callbacks are ignored.
        stopVoiceRecognition()
        voiceListening = false
        voiceLoading = false
        voiceVolume = 0f
        voiceInsertPosition = null
        voiceDialogSavedCursor = 0
        voiceDialogSavedDisplayText = ""
        voiceOriginalPrefix = ""
        voiceOriginalSuffix = ""
        voiceLastSetText = ""
        voicePreStartTextSnapshot = ""
        voiceWasStructuredMode = false
        voiceDialogText = ""
        voiceRecognitionCompleted = false
        syncVoiceConfirmButtonsVisible()
    }

    fun retryVoiceFromDialog() {
        println("[voice] retry from dialog")
        // Clear completion first so the sync below hides the confirm buttons. Then stop any
        // previous session while voiceListening may still be true.
        voiceRecognitionCompleted = false
        stopVoiceRecognition()

        // Switch to dialog mode — write to dialog text, not the input box
        voiceTargetIsDialog = true
        voiceListening = true
        voiceLoading = true
        voiceVolume = 0f
        voiceBaseText = ""
        voiceDialogText = ""
        syncVoiceConfirmButtonsVisible()

        // Stays false until usable credentials arrive.
        voiceSDKInitialized = false
        pager.lifecycleScope.launch {
            // Fetch temporary ASR credentials before starting recognition; abort if they are unusable.
            repository.fetchASRTempCredentials()?.takeIf { it.appId.isNotBlank() && it.token.isNotBlank() }
                ?.let { temp ->
                    val params = JSONObject().apply {
                        put("appId", temp.appId)
                        put("secretId", temp.secretId)
                        put("secretKey", temp.secretKey)
                        put("token", temp.token)
                    }
                    voiceSDKInitialized = true
                    voiceLoading = false
                    println("[voice] retry credentials ready, appId=${temp.appId} fromCache=${temp.fromCache}")

                    bridge.startVoiceRecognition(params) { result ->
                        val data = result.parseBridgeJson()
                        val event = data?.optString("event", "").orEmpty()
                        val text = data?.optString("text", "").orEmpty()
                        when (event) {
                            "finish" -> {
                                if (voiceCancelled) {
                                    println("[voice] retry finish ignored (cancelled)")
                                    voiceListening = false
                                    voiceLoading = false
                                    voiceVolume = 0f
                                } else {
                                    voiceListening = false
                                    voiceLoading = false
                                    voiceVolume = 0f
                                    voiceRecognitionCompleted = true
                                    // Use the final text only when no segment was committed, so
                                    // segments already gathered are not overwritten.
                                    if (voiceBaseText.isEmpty() && text.isNotBlank()) voiceBaseText = text
                                    voiceTargetIsDialog = false
                                    voiceDialogText = voiceBaseText
                                    syncVoiceConfirmButtonsVisible()
                                    println("[voice] retry finish (dialog) base='$voiceBaseText' → dialog text='$voiceDialogText'")
                                }
                            }
                            "volume" -> voiceVolume = data?.optDouble("volume", 0.0)?.toFloat() ?: 0f
                            "error" -> {
                                voiceListening = false
                                voiceLoading = false
                                voiceVolume = 0f
                                voiceRecognitionCompleted = true
                                voiceTargetIsDialog = false
                                syncVoiceConfirmButtonsVisible()
                                // optString defaults to "", so this fallback message applies only
                                // when the payload could not be parsed.
                                val errMsg = data?.optString("message", "") ?: "语音识别失败"
                                bridge.showAlert(
                                    "麦克风权限未开启",
                                    errMsg,
                                    "取消",
                                    "去设置",
                                    { result ->
                                        val resultJson = result.parseBridgeJson()
                                        // Index 1 is the second button ("去设置"). A missing index
                                        // gives -1 and does nothing.
                                        val index = resultJson?.optInt("index", -1) ?: -1
                                        if (index == 1) bridge.openAppSettings()
                                    }
                                )
                            }
                            "slice" -> {
                                if (voiceCancelled) {
                                    println("[voice] retry slice ignored (cancelled)")
                                } else {
                                    // A slice is interim text. It replaces the previous slice on
                                    // top of the committed base instead of accumulating.
                                    voiceDialogText = voiceBaseText + text
                                    println("[voice] retry slice (dialog) text='$text' dialog='$voiceDialogText'")
                                }
                            }
                            "segment" -> {
                                if (voiceCancelled) {
                                    println("[voice] retry segment ignored (cancelled)")
                                } else {
                                    // A segment is committed into voiceBaseText, which later
                                    // slices build on.
                                    voiceBaseText += text
                                    voiceDialogText = voiceBaseText
                                    println("[voice] retry segment (dialog) text='$text' base='$voiceBaseText'")
                                }
                            }
                        }
                    }
                    // Returning here keeps a successful start from falling through to the abort
                    // path below.
                    return@launch
                }

            // Reached when credentials are null or their appId or token is blank.
            println("[voice] retry ASR temp credentials unavailable, abort")
            voiceListening = false
            voiceLoading = false
            voiceRecognitionCompleted = true
            bridge.toast("语音服务暂不可用，请稍后重试")
        }
    }

    // Inserts the dialog text between the two cursor halves and writes the result to the prompt text area.
    fun insertVoiceDialogTextAtCursor(textBeforeCursor: String, textAfterCursor: String, targetCursor: Int) {
        // Empty dialog text only closes the dialog and leaves the input box untouched.
        if (voiceDialogText.isEmpty()) {
            showVoiceDialog = false
            voiceDialogText = ""
            return
        }

        val voiceText = voiceDialogText
        val newText = textBeforeCursor + voiceText + textAfterCursor
        val newCursor = targetCursor
        println("[voice] dialog confirm: insert '$voiceText' at cursor → newText='$newText' newCursor=$newCursor")

        val newState = com.tencent.kuikly.core.views.TextInputState(
            text = newText,
            selectionStart = newCursor,
            selectionEnd = newCursor
        )

        // When the change handler returns null, the unsanitized state is written as is.
        val sanitized = handlePromptInputStateChange(newState)
            ?: newState

        (pager as? GenerationPage)?.promptTextAreaRef?.view?.setTextInputState(sanitized)

        // Reset all per-session voice state so the next recording starts from a clean position.
        showVoiceDialog = false
        voiceDialogText = ""
        voiceInsertPosition = null
        voiceDialogSavedCursor = 0
        voiceDialogSavedDisplayText = ""
        voiceOriginalPrefix = ""
        voiceOriginalSuffix = ""
        voiceLastSetText = ""
        voicePreStartTextSnapshot = ""
        voiceWasStructuredMode = false
    }

    private fun restoreStructuredPromptAfterVoice(value: String, prefixVisibleBeforeVoice: Boolean) {
        println("[PromptChange] restoreStructuredPromptAfterVoice: nineGrid='$voiceSavedNineGridId' poster='$voiceSavedPosterStyleTitle' text='$value' prefixVisible=$prefixVisibleBeforeVoice")
        // A saved nine-grid option takes precedence over a poster style. With neither, the text is
        // applied as a plain prompt.
        if (voiceSavedNineGridId.isNotEmpty()) {
            val targetSource = skillViewModel.targetSourceForNineGridOption(voiceSavedNineGridId, currentSource)
            // Switch source only when the nine-grid option maps to a different one.
            if (targetSource != currentSource) currentSource = targetSource
            applyStructuredPrompt(skillViewModel.applyNineGridPayload(voiceSavedNineGridId, targetSource, value, prefixVisibleBeforeVoice))
        } else if (voiceSavedPosterStyleTitle.isNotEmpty()) {
            applyStructuredPrompt(skillViewModel.applyPosterPayload(voiceSavedPosterStyleTitle, currentSource, value, prefixVisibleBeforeVoice))
        } else {
            promptText = value
            notifyPromptChanged()
            scheduleTextAudit()
        }
    }

    // ----- polish / voice state -----
    internal var polishSessionId = 0
    private var voiceCancelled = false
    private var voiceDialogSavedCursor = 0
    private var voiceInsertPosition: Int? = null
    private var voiceSDKInitialized = false
    /** Voice-input dialog output mode: true = output to pop-up → click Use to write back to input box; false = write directly to input box */
    private var voiceTargetIsDialog = false
    /** Whether input was structured prompt mode before voice (NineGrid/Poster/Workflow).
     * true = use currentUserBody() to extract precise body; false = direct display text. */
    private var voiceWasStructuredMode = false
    private var voiceBaseText = ""
    private var voiceDialogSavedDisplayText = ""
    private var voiceOriginalPrefix = ""
    private var voiceOriginalSuffix = ""
    private var voiceLastSetText = ""
    /** Full state.text 原始快照 */
    private var voicePreStartTextSnapshot = ""

    private var voiceSavedNineGridId = ""
    private var voiceSavedPosterStyleTitle = ""
    /** 语音开始时 body 前展示的 prefix，用于补回 */
    private var voiceSavedDisplayPrefix = ""

    private var lastPolishPrompt = ""

    private fun buildVoiceDisplayText(body: String): String {
        val display = voiceOriginalPrefix + voiceBaseText + body + voiceOriginalSuffix
        return if (voiceWasStructuredMode && voiceSavedDisplayPrefix.isNotEmpty()) {
            // 原文不以 prefix 开头时补回，避免丢 prompt
            val originalBeforeBody = voiceOriginalPrefix + voiceOriginalSuffix
            // The saved prefix is prepended only when the original text lacks it. voiceCursorEnd
            // shifts the cursor by the same amount, so keep the two checks identical.
            if (originalBeforeBody.startsWith(voiceSavedDisplayPrefix)) display
            else voiceSavedDisplayPrefix + display
        } else display
    }

    private fun voiceCursorEnd(extraOffset: Int = 0): Int {
        val base = voiceOriginalPrefix.length + voiceBaseText.length + extraOffset
        return if (voiceWasStructuredMode && voiceSavedDisplayPrefix.isNotEmpty()) {
            // buildVoiceDisplayText 只在 prefix 缺失时补回，光标补偿也需对齐
            val originalBeforeBody = voiceOriginalPrefix + voiceOriginalSuffix
            // Example: prefix "P:" missing, voiceOriginalPrefix "ab", voiceBaseText "cd",
            // extraOffset 0 gives base 4, shifted to 6.
            val adjustedBase = if (originalBeforeBody.startsWith(voiceSavedDisplayPrefix)) base
            else base + voiceSavedDisplayPrefix.length
            adjustedBase
        } else base
    }

    fun onAiPolishClick() {
        if (promptText.trim().isBlank()) {
            bridge.toast("请输入文案内容")
            return
        }
        // Same prompt as the last request: reopen the popup instead of polishing again
        if (promptText == lastPolishPrompt && aiPolishLoading) {
            openAiPolishPopup()
            return
        }
        if (promptText == lastPolishPrompt && aiPolishResultPrompt.isNotBlank()) {
            openAiPolishPopup()
            return
        }
        // A new session id makes pending polls of earlier sessions drop themselves.
        val sessionId = ++polishSessionId
        lastPolishPrompt = promptText
        aiPolishLoading = true
        aiPolishFailed = false
        aiPolishResultTitle = ""
        aiPolishResultPrompt = ""
        aiPolishTextRenderHeight = 0f
        polishPanelRenderKey = 0
        // A zero-delay timer moves the launch out of the click handler.
        setTimeout(pager.pagerId, 0) {
            pager.lifecycleScope.launch { runAiPolish(sessionId) }
        }
    }

    internal fun startPolishPoll(sessionId: Int, uuid: String, title: String, retryCount: Int = 0) {
        // Polls every 3000 ms. Any poll scheduled before a newer session started is discarded.
        setTimeout(pager.pagerId, 3000) {
            if (sessionId != polishSessionId) return@setTimeout
            pager.lifecycleScope.launch {
                pollPolishResult(uuid, title, sessionId, retryCount)
            }
        }
    }

    fun retryAiPolish() {
        // Ignore retries while a request is already running.
        if (aiPolishLoading) return
        polishSessionId++
        aiPolishLoading = true
        aiPolishFailed = false
        aiPolishResultTitle = ""
        aiPolishResultPrompt = ""
        aiPolishTextRenderHeight = 0f
        polishPanelRenderKey = 0
        (pager as? GenerationPage)?.animatePolishPanelHeight()
        // Capture the id after incrementing so the launched retry is tied to this session.
        val sessionId = polishSessionId
        setTimeout(pager.pagerId, 0) {
            pager.lifecycleScope.launch { runRetryAiPolish(sessionId) }
        }
    }
}
