package com.miravik.kuikly.shared.pages.creation

import com.miravik.kuikly.shared.model.GenerationTipItem
import com.miravik.kuikly.shared.utils.parseBridgeJson
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.TextInputState
import kotlin.random.Random

class GenerationPageViewModel(
    private val pager: Pager
) {
    val skillViewModel = GenerationSkillViewModel(bridge)
    private var allTips: List<GenerationTipItem> = emptyList()
    private var tipsSeed = 0
    // ── 语音识别状态 ──
    private var voiceSDKInitialized = false
    // 语音目标是否为弹窗
    private var voiceTargetIsDialog = false
    private var voiceDialogSavedCursor = 0
    private var voiceDialogSavedDisplayText = ""
    // ── 语音插入/光标状态 ──
    private var voiceInsertPosition: Int? = null
    private var voiceOriginalPrefix = ""
    private var voiceOriginalSuffix = ""
    private var voiceBaseText = ""
    // 开启语音前的完整文本快照
    internal var voicePreStartTextSnapshot = ""
    // ── 标记：是否处于结构化模式（tag chips / poster chips）语音输入 ──
    private var voiceWasStructuredMode = false
    private var voiceSavedNineGridId = ""
    private var voiceSavedPosterStyleTitle = ""
    private var voiceSavedPrefixVisible = false
    private var voiceSavedDisplayPrefix = ""
    // 语音 finish 恢复结构化提示词期间为 true，暂停结构化状态恢复；恢复完成后置为 false。
    private var suppressStructuredPromptRecovery = false
    // 标记语音识别是否被取消（取消后忽略后续回调）
    private var voiceCancelled = false

    fun changeSource(source: Int, syncPrompt: Boolean = true) {
        // Choosing the current source only closes the drawer and keeps all state.
        if (source == currentSource) {
            drawerExpanded = false
            return
        }
        // Read before the source and payload skill state change, so the structured prompt and
        // resolution sync use the state from before the switch.
        val isNineGrid = isNineGridGenerationActive()
        // Any value other than 1 maps to 0.
        currentSource = if (source == 1) 1 else 0
        clearPayloadSkillState()
        if (hasEntryReferenceImage()) {
            restoreEntryReferenceImageIfNeeded()
        } else if (!shouldKeepArtworkVideoDetailMakeSameImageState()) {
            clearReferImageState()
        }
        val structuredPrompt = if (syncPrompt) skillViewModel.syncSource(currentSource) else null
        if (structuredPrompt != null) {
            applyStructuredPrompt(structuredPrompt, isNineGrid)
        }
        refreshTips(reshuffle = false)
        // Resolution sync and text audit run only when syncing produced no structured prompt; with
        // syncPrompt false neither runs.
        if (syncPrompt && structuredPrompt == null) {
            syncResolutionForNineGridMode(isNineGrid)
            scheduleTextAudit()
        }
        // Height is recomputed after the prompt may have changed.
        textAreaHeight = estimatedTextAreaHeight()
        drawerExpanded = false
    }
    fun openNineGridSkillPicker() {
        skillViewModel.openNineGridSkillPicker()
        // The popup mode is copied after the open call so it shows the mode that call set.
        skillPopupMode = skillViewModel.popupMode
    }
    fun openAiPolishPopup() {
        skillViewModel.openAiPolishPopup()
        skillPopupMode = skillViewModel.popupMode
    }
    fun startVoiceRecognition(state: TextInputState, voiceTargetIsDialog: Boolean) {
        this.voiceTargetIsDialog = voiceTargetIsDialog
        voiceCancelled = false
        // A call while listening only requests a stop and keeps the current session's saved
        // prefix, suffix and structured state.
        if (isVoiceListening) {
            // 再次点击 → 停止识别
            bridge.stopVoiceRecognition()
            return
        }

        // Saved structured values are reset first so a non-structured start keeps nothing from an
        // earlier session.
        suppressStructuredPromptRecovery = false
        voiceSavedNineGridId = ""
        voiceSavedPosterStyleTitle = ""
        voiceWasStructuredMode = hasStructuredPromptActive()
        if (voiceWasStructuredMode) {
            if (isNineGridGenerationActive()) {
                voiceSavedNineGridId = payloadNineGridType.ifBlank { skillViewModel.selectedNineGridType() }
            }
            if (isPosterGenerationActive()) {
                voiceSavedPosterStyleTitle = payloadPosterStyleTitle.ifBlank { skillViewModel.selectedPosterStyleTitle() }
            }
            val sp = skillViewModel.structuredPrompt
            voiceSavedPrefixVisible = sp.promptPrefixVisible
            // The prefix is saved only when it is visible; otherwise it is stored as empty.
            voiceSavedDisplayPrefix = if (sp.promptPrefixVisible) sp.displayPromptPrefix else ""
            println("[voice] structured mode detected, nineGrid='$voiceSavedNineGridId' poster='$voiceSavedPosterStyleTitle' prefixVisible=$voiceSavedPrefixVisible")
        } else {
            voiceSavedPrefixVisible = false
            voiceSavedDisplayPrefix = ""
        }
        // ── 从 TextInputState 提取正文 + cursor ──
        val (text, cursor) = extractVoiceBodyAndCursor(state)
        // Requires 0 <= cursor <= text.length, otherwise substring throws.
        voiceOriginalPrefix = text.substring(0, cursor)
        voiceOriginalSuffix = text.substring(cursor)
        // Segment text collects in voiceBaseText from an empty start; each slice is shown after it
        // without being stored.
        voiceBaseText = ""
        voiceInsertPosition = cursor

        // 弹窗场景：保存光标状态
        if (voiceTargetIsDialog) {
            // The dialog keeps the raw selection and full text of the input, not the extracted
            // body cursor.
            voiceDialogSavedCursor = state.selectionStart
            voiceDialogSavedDisplayText = state.text
        }

        voiceVolume = 0f
        // 记录开启语音前的完整文本快照
        voicePreStartTextSnapshot = state.text
        isVoiceListening = true
        // The loading state shows only while the first credential fetch may be running.
        voiceLoading = !voiceSDKInitialized
        voiceRecognitionCompleted = false
        // 弹窗场景：清空并显示语音弹窗
        if (this.voiceTargetIsDialog) {
            voiceDialogText = ""
            showVoiceDialog = true
        }
        syncVoiceConfirmButtonsVisible()
        println("[voice] start: body='$text' cursor=$cursor prefix='$voiceOriginalPrefix' suffix='$voiceOriginalSuffix' structured=$voiceWasStructuredMode dialog=${this.voiceTargetIsDialog}")

        pager.lifecycleScope.launch {
            var sdkCredentials: JSONObject? = null
            // Credentials are fetched only on the first start; later starts pass null and reuse
            // the initialized recognizer.
            if (voiceSDKInitialized) {
                println("[voice] SDK already initialized, reusing cached recognizer")
            } else {
                // 首次语音输入才请求临时凭证
                val credentials = repository.fetchASRTempCredentials()
                // A blank appId or token aborts the same as a failed fetch. The initialized flag
                // stays false, so the next start fetches again.
                if (credentials == null || credentials.appId.isBlank() || credentials.token.isBlank()) {
                    println("[voice] ASR temp credentials unavailable, abort")
                    isVoiceListening = false
                    voiceLoading = false
                    bridge.toast("语音服务暂不可用，请稍后重试")
                    return@launch
                }
                sdkCredentials = JSONObject().apply {
                    put("appId", credentials.appId)
                    put("secretId", credentials.secretId)
                    put("secretKey", credentials.secretKey)
                    put("token", credentials.token)
                }
                println("[voice] ASR temp credentials fetched, appId=${credentials.appId} fromCache=${credentials.fromCache}")
                // 标记 SDK 已初始化，后续语音输入复用
                voiceSDKInitialized = true
            }

            // ── 调用 Bridge 语音识别 ──
            voiceLoading = false
            bridge.startVoiceRecognition(sdkCredentials) { result ->
                val r = parseBridgeJson(result)
                // An unparseable result gives an empty event, which matches no branch and is
                // ignored.
                val event = r?.optString("event", "") ?: ""
                val base = r?.optString("text", "") ?: ""

                when (event) {
                    "segment" -> {
                        if (voiceCancelled) {
                            println("[voice] segment ignored (cancelled)")
                        } else {
                            // 追加 base 到语音起始基准文本
                            voiceBaseText += base
                            if (voiceTargetIsDialog) {
                                // 弹窗内语音：只更新 voiceDialogText，不入侵输入框 promptText
                                voiceDialogText = voiceBaseText
                                println("[voice] segment (dialog) text='$base' base='$voiceBaseText'")
                            } else {
                                // 拼接：prefix + voiceBase + suffix
                                val setTextValue = buildVoiceDisplayText()
                                val setTextCursor = voiceCursorEnd()
                                println("[voice] segment text='$base' base='$voiceBaseText' display='$setTextValue' cursor=$setTextCursor structured=$voiceWasStructuredMode")
                                println("[PromptChange] voice segment → setTextInputState: text='$setTextValue' cursor=$setTextCursor")
                                voiceLastSetText = setTextValue
                                (pager as? GenerationPage)?.promptTextAreaRef?.view?.setTextInputState(
                                    TextInputState(
                                        text = setTextValue,
                                        selectionStart = setTextCursor,
                                        selectionEnd = setTextCursor
                                    )
                                )
                            }
                        }
                    }
                    "finish" -> {
                        if (voiceCancelled) {
                            println("[voice] finish ignored (cancelled)")
                            isVoiceListening = false
                            voiceLoading = false
                            voiceVolume = 0f
                            // Returns from the bridge callback only; a cancelled session stops
                            // listening without writing any text.
                            return@startVoiceRecognition
                        }
                        isVoiceListening = false
                        voiceLoading = false
                        voiceVolume = 0f
                        voiceRecognitionCompleted = true

                        // 防御：若 segment 未累积到文本，用 bridge 返回的 text
                        if (voiceBaseText.isEmpty() && base.isNotBlank()) {
                            voiceBaseText = base
                        }

                        // 弹窗内语音：最终文本直接写入 voiceDialogText，展示在弹窗内
                        if (voiceTargetIsDialog) {
                            voiceDialogText = voiceBaseText
                            // Cleared before returning so the dialog flag does not stay set after
                            // this session ends.
                            voiceTargetIsDialog = false
                            println("[voice] finish (dialog) base='$voiceBaseText' → dialog text='$voiceDialogText'")
                            syncVoiceConfirmButtonsVisible()
                            return@startVoiceRecognition
                        }

                        // The raw join is what gets applied to the prompt; the display text below
                        // is only recorded as the last text set.
                        val textValue = voiceOriginalPrefix + voiceBaseText + voiceOriginalSuffix
                        val finalText = buildVoiceDisplayText()
                        val place = voiceCursorEnd()
                        voiceLastSetText = finalText
                        println("[voice] finish base='$voiceBaseText' finalText='$textValue' display='$finalText' cursor=$place structured=$voiceWasStructuredMode")

                        if (voiceWasStructuredMode) {
                            // 结构化模式：检测 prefix 是否被 ASR 拆开
                            val prefixWasSplit = voiceSavedDisplayPrefix.isNotEmpty() && voiceOriginalPrefix.isNotEmpty() &&
                                    !textValue.startsWith(voiceSavedDisplayPrefix)
                            // prefix 被拆开时不恢复前缀显示
                            val effectivePrefixVisible = if (prefixWasSplit) false else voiceSavedPrefixVisible
                            println("[voice] finish structured → finalText='$textValue' prefixWasSplit=$prefixWasSplit effectivePrefixVisible=$effectivePrefixVisible")
                            // 恢复期间暂停结构化状态自动恢复
                            suppressStructuredPromptRecovery = true
                            restoreStructuredPromptAfterVoice(textValue, effectivePrefixVisible)
                            // After 200 ms the cursor moves to the end of the restored structured
                            // text, then recovery is allowed again.
                            setTimeout(pager.pagerId, 200) {
                                val sp = skillViewModel.structuredPrompt
                                val atEndCursor = sp.textInputState.selectionEnd
                                println("[PromptChange] voice finish structured → cursor to end: endPos=$atEndCursor, skillId=${sp.selectedSkillId}")
                                (pager as? GenerationPage)?.promptTextAreaRef?.view?.setTextInputState(
                                    TextInputState(
                                        text = sp.textInputState.text,
                                        selectionStart = atEndCursor,
                                        selectionEnd = atEndCursor
                                    )
                                )
                                // 恢复完成，重新允许结构化状态恢复
                                suppressStructuredPromptRecovery = false
                            }
                        } else {
                            // 普通模式：直接设置输入框文本和光标
                            promptText = textValue
                            println("[PromptChange] voice finish → setTextInputState: text='$textValue' cursor=$place")
                            (pager as? GenerationPage)?.promptTextAreaRef?.view?.setTextInputState(
                                TextInputState(text = textValue, selectionStart = place, selectionEnd = place)
                            )
                        }

                        // Clears insertion state so the next start and the structured restore see
                        // no leftover prefix or suffix.
                        voiceInsertPosition = null
                        voiceOriginalPrefix = ""
                        voiceOriginalSuffix = ""
                        voiceLastSetText = ""
                        voicePreStartTextSnapshot = ""
                        voiceWasStructuredMode = false
                    }
                    "slice" -> {
                        if (voiceCancelled) {
                            println("[voice] slice ignored (cancelled)")
                        } else {
                            // 弹窗内语音：显示当前片段
                            if (voiceTargetIsDialog) {
                                // A slice is shown after the collected segments but not stored,
                                // since the next slice or segment replaces it.
                                voiceDialogText = voiceBaseText + base
                                println("[voice] slice (dialog) text='$base' dialog='$voiceDialogText'")
                            } else {
                                // 显示当前片段
                                val setTextValue = buildVoiceDisplayText(base)
                                // Cursor goes after the base text plus the current slice, so the
                                // caret follows the live partial result.
                                val setTextCursor = voiceCursorEnd(base.length)
                                println("[voice] slice text='$base' display='$setTextValue' cursor=$setTextCursor structured=$voiceWasStructuredMode")
                                println("[PromptChange] voice slice → setTextInputState: text='$setTextValue' cursor=$setTextCursor")
                                voiceLastSetText = setTextValue
                                (pager as? GenerationPage)?.promptTextAreaRef?.view?.setTextInputState(
                                    TextInputState(
                                        text = setTextValue,
                                        selectionStart = setTextCursor,
                                        selectionEnd = setTextCursor
                                    )
                                )
                            }
                        }
                    }
                    "volume" -> {
                        // A missing volume or unparseable result resets the level to 0.
                        voiceVolume = r?.optDouble("volume", 0.0)?.toFloat() ?: 0f
                    }
                    "error" -> {
                        isVoiceListening = false
                        voiceLoading = false
                        voiceVolume = 0f
                        // 清空语音插入状态
                        voiceInsertPosition = null
                        voiceOriginalPrefix = ""
                        voiceOriginalSuffix = ""
                        voiceLastSetText = ""
                        voicePreStartTextSnapshot = ""
                        voiceWasStructuredMode = false
                        // 弹窗语音出错：关闭弹窗并清空已录制内容
                        if (voiceTargetIsDialog) {
                            voiceTargetIsDialog = false
                            showVoiceDialog = false
                            voiceDialogText = ""
                        }
                        syncVoiceConfirmButtonsVisible()
                        val message = r?.optString("message", "") ?: "语音识别失败"
                        bridge.showAlert(
                            title = "麦克风权限未开启",
                            message = message,
                            button1 = "取消",
                            button2 = "去设置"
                        ) { dialogResult ->
                            val dr = parseBridgeJson(dialogResult)
                            val index = dr?.optInt("index", -1) ?: -1
                            // Only index 1 opens app settings; any other index, or -1 on a parse
                            // failure, does nothing.
                            if (index == 1) {
                                bridge.openAppSettings()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 刷新 visibleTips：按当前 taskSubType 过滤模板，超过 2 条时用 tipsSeed 洗牌后取 2 条，保证可复现。
     */
    fun refreshTips(reshuffle: Boolean) {
        val subType = currentSubTaskType()
        val filtered = allTips.filter { it.taskSubType == subType }
        // Up to two matching tips are used as they are, in order; the seed changes only when
        // reshuffling a longer list.
        val picked: List<GenerationTipItem> = if (filtered.size <= 2) filtered else {
            if (reshuffle) tipsSeed++
            filtered.shuffled(Random(tipsSeed)).take(2)
        }
        // The list is cleared before the new tips are added, so it never holds tips from another
        // subtype.
        visibleTips.clear()
        visibleTips.addAll(picked)
    }
}
