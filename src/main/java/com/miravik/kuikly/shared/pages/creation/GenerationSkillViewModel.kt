package com.miravik.kuikly.shared.pages.creation

import com.miravik.kuikly.shared.model.GenerationPosterStyle
import com.tencent.kuikly.core.reactive.collection.ObservableList
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.views.InputSpans
import com.tencent.kuikly.core.views.TextInputState

class GenerationSkillViewModel {
    val posterStyles: ObservableList<GenerationPosterStyle> by observableList()

    /**
     * `init` seeds the list and `updatePosterStyles` ignores empty lists, so the constant fallback
     * only applies if the list is emptied elsewhere.
     */
    val defaultPosterStyle: GenerationPosterStyle
        get() = posterStyles.firstOrNull() ?: DEFAULT_POSTER_STYLE

    private var userBody: String = ""
    private var restoredNineGridTypeOverride: String = ""
    private var promptTextTruncated: Boolean = false
    private var bodyHintSuppressedAfterClear: Boolean = false
    var structuredPrompt: GenerationStructuredPrompt = GenerationStructuredPrompt()
        private set

    val nineGridOptions: List<GenerationSkillOption> = listOf(
        GenerationSkillOption(
            id = "grass_nine_grid",
            title = "种草九图",
            subtitle = "生成具有叙事逻辑的电商种草九宫格图",
            previewAssetName = "nine_grid_seed_grass.png",
            targetSourceMode = 1,
            nineGridType = "shop-nine-grid",
            displayPromptPrefix = "请根据商品图生成一套具有温润生活感和叙事逻辑的电商九图。",
            rawPromptPrefix = "请根据商品图生成一套具有温润生活感和叙事逻辑的电商九图。",
            promptHint = "",
        ),
        GenerationSkillOption(
            id = "space_nine_grid",
            title = "空间九图",
            subtitle = "基于参考图生成逻辑闭环的全屋空间九宫格",
            previewAssetName = "nine_grid_seed_space.png",
            targetSourceMode = 1,
            nineGridType = "spatial-consistency-generator",
            displayPromptPrefix = "请根据空间参考图，生成一套高保真 1:1 九宫格展示方案。",
            rawPromptPrefix = "请根据空间参考图，生成一套高保真 1:1 九宫格展示方案。",
            promptHint = "",
        ),
        GenerationSkillOption(
            id = "selling_point_nine_grid",
            title = "卖点九图",
            subtitle = "直击核心卖点，适合高信息密度场景",
            previewAssetName = "nine_grid_seed_selling_point.png",
            targetSourceMode = null,
            nineGridType = "nine-grid-text-pic",
            displayPromptPrefix = "请生成一套带有文字图片的九宫格营销图：",
            rawPromptPrefix = "请生成一套带有文字图片的九宫格营销图：",
            promptHint = "请在此处输入产品名称",
        ),
    )

    var popupMode: GenerationSkillPopupMode = GenerationSkillPopupMode.NONE
        private set

    init {
        posterStyles.add(DEFAULT_POSTER_STYLE)
    }

    fun openNineGridSkillPicker() {
        popupMode = GenerationSkillPopupMode.NINE_GRID
    }

    fun openPosterStylePickerFromToken() {
        popupMode = GenerationSkillPopupMode.POSTER_STYLE
    }

    fun openAiPolishPopup() {
        popupMode = GenerationSkillPopupMode.AI_POLISH
    }

    fun dismissPopup() {
        popupMode = GenerationSkillPopupMode.NONE
    }

    /**
     * An empty list is ignored, so `posterStyles` is never emptied and `defaultPosterStyle` keeps
     * resolving from the list.
     */
    fun updatePosterStyles(styles: List<GenerationPosterStyle>) {
        if (styles.isNotEmpty()) {
            posterStyles.clear()
            posterStyles.addAll(styles)
            val selectedPosterStyleId = structuredPrompt.selectedPosterStyleId
            // When the active poster prompt's style is gone from the new list, the prompt is
            // rebuilt with the new first style and the body and visibility flags are kept.
            if (selectedPosterStyleId != null && structuredPrompt.selectedSkillId == "poster") {
                if (posterStyles.any { it.id == selectedPosterStyleId }) {
                    return
                }
                buildPosterPrompt(
                    style = defaultPosterStyle,
                    targetSourceMode = structuredPrompt.targetSourceMode,
                    body = userBody,
                    promptPrefixVisible = structuredPrompt.promptPrefixVisible,
                    bodyHintVisible = structuredPrompt.bodyHintVisible,
                )
            }
        }
    }

    /**
     * This resets every piece of state and returns an empty plain prompt with the given source
     * mode.
     */
    fun clear(targetSourceMode: Int): GenerationStructuredPrompt {
        userBody = ""
        restoredNineGridTypeOverride = ""
        promptTextTruncated = false
        bodyHintSuppressedAfterClear = false
        popupMode = GenerationSkillPopupMode.NONE
        structuredPrompt = GenerationStructuredPrompt(targetSourceMode = targetSourceMode)
        return structuredPrompt
    }

    fun applyDefaultPosterTemplate(targetSourceMode: Int): GenerationStructuredPrompt {
        userBody = ""
        restoredNineGridTypeOverride = ""
        promptTextTruncated = false
        bodyHintSuppressedAfterClear = false
        popupMode = GenerationSkillPopupMode.NONE
        return buildPosterPrompt(
            style = defaultPosterStyle,
            targetSourceMode = targetSourceMode,
            body = userBody,
        )
    }

    /**
     * Keeps the skill and option tags but hides the prompt prefix and hint. The suppression flag
     * keeps them hidden in later rebuilds until non-blank text is typed.
     */
    fun clearTextKeepingTags(): GenerationStructuredPrompt {
        val prompt = structuredPrompt
        userBody = ""
        promptTextTruncated = false
        bodyHintSuppressedAfterClear = true
        return when (prompt.selectedSkillId) {
            "nine_grid" -> buildNineGridPrompt(
                option = nineGridOptions.firstOrNull { it.id == prompt.selectedNineGridOptionId }
                    ?: nineGridOptions.first(),
                targetSourceMode = prompt.targetSourceMode,
                body = "",
                promptPrefixVisible = false,
                bodyHintVisible = false,
            )
            "poster" -> buildPosterPrompt(
                style = posterStyles.firstOrNull { it.id == prompt.selectedPosterStyleId } ?: defaultPosterStyle,
                targetSourceMode = prompt.targetSourceMode,
                body = "",
                promptPrefixVisible = false,
                bodyHintVisible = false,
            )
            else -> clearStructuredPrompt("", 0, 0)
        }
    }

    fun deleteAtomicPrefixIfNeeded(
        previousState: GenerationStructuredPrompt,
        nextDisplayText: String,
        cursorStart: Int,
        cursorEnd: Int,
        maxPromptLength: Int?,
    ): GenerationStructuredPrompt {
        promptTextTruncated = false
        val deleteRange = previousState.atomicPrefixRange ?: return updateUserBody(
            displayText = nextDisplayText,
            cursorStart = cursorStart,
            cursorEnd = cursorEnd,
            maxPromptLength = maxPromptLength,
        )
        // The atomic prefix is the skill tag, the space and the option tag, taken from the
        // previous text so the new text can be checked for it intact.
        val atomicPrefix = previousState.displayText.substring(deleteRange.first, deleteRange.last + 1)
        // Order matters. The second-tag-end case is checked before the intact-prefix test, and
        // there deleting the end of the option tag drops both tags at once while keeping the typed
        // text.
        if (isDeletionAtSecondTagEnd(previousState, nextDisplayText)) {
            userBody = promptTextAfterDeletingInlineTags(previousState, nextDisplayText)
            return clearStructuredPrompt(userBody, 0, 0)
        }
        // The tag prefix is untouched, so this was an ordinary body edit.
        if (nextDisplayText.startsWith(atomicPrefix)) {
            return updateUserBody(nextDisplayText, cursorStart, cursorEnd, maxPromptLength)
        }
        // Deleting everything leaves a plain, empty prompt with no tags.
        if (nextDisplayText.isBlank()) {
            userBody = ""
            return clearStructuredPrompt("", 0, 0)
        }
        // The tags were damaged but the prompt prefix is still present. `extractBody` can then
        // locate the body after that prefix, so the skill stays active.
        if (nextDisplayText.contains(previousState.displayPromptPrefix) || nextDisplayText.contains(previousState.rawPromptPrefix)) {
            return updateUserBody(nextDisplayText, cursorStart, cursorEnd, maxPromptLength)
        }
        // Any other damage to the tag prefix drops the skill, and what remains becomes plain text.
        userBody = promptTextAfterDeletingInlineTags(previousState, nextDisplayText)
        return clearStructuredPrompt(userBody, 0, 0)
    }

    private fun promptTextAfterDeletingInlineTags(previousState: GenerationStructuredPrompt, nextText: String): String {
        val withoutTags = nextText
            .let { bodyDisplayTextAfterInlineTags(previousState, it) }
            .removePromptTagTokens()
            .withoutPromptBodySoftBreaks()
            .trimStart()
        val userText = removeUnchangedBodyHint(previousState, withoutTags)
        // If nothing but tags and hint was left, the previous raw prompt becomes the plain text.
        // For a poster prompt with an empty body and a visible prefix, that leaves "请生成一张海报：" as
        // ordinary text.
        return userText.ifBlank {
            previousState.rawPrompt.withoutPromptBodySoftBreaks().trim()
        }
    }

    fun hasClearableText(): Boolean {
        return structuredPrompt.hasClearableText()
    }

    fun promptInputState(): TextInputState = structuredPrompt.textInputState

    fun promptInputSpans(): InputSpans = structuredPrompt.inputSpans()

    /**
     * This is the display text minus the tag prefix, used to measure the body. An empty range or
     * empty text is returned unchanged.
     */
    fun promptInputBodyMeasurementText(): String {
        val text = structuredPrompt.displayText
        val atomicRange = structuredPrompt.atomicPrefixRange ?: return text
        if (atomicRange.isEmpty() || text.isEmpty()) {
            return text
        }
        return text.removeRange(atomicRange.first, atomicRange.last + 1)
    }

    /**
     * Read-and-reset: a truncation is reported once. Most prompt changes reset it, while
     * `updateUserBody` sets it afresh.
     */
    fun consumePromptTextTruncated(): Boolean {
        val value = promptTextTruncated
        promptTextTruncated = false
        return value
    }

    /**
     * The atomic tag text is passed on as allowed only while the input still begins with it.
     * Otherwise an empty allowance is passed.
     */
    fun sanitizePromptInputState(state: TextInputState): TextInputState {
        val atomicText = structuredPrompt.atomicPrefixRange
            ?.takeUnless { it.isEmpty() }
            ?.let { range -> structuredPrompt.displayText.substring(range.first, range.last + 1) }
            .orEmpty()
        val allowedPrefix = atomicText.takeIf { it.isNotEmpty() && state.text.startsWith(it) }.orEmpty()
        return sanitizePromptInputStateByRemovingPromptTags(state, allowedPrefix)
    }

    fun clampPromptSelection(state: TextInputState): TextInputState {
        return structuredPrompt.clampSelectionToTokenBoundary(state)
    }

    fun isPosterPromptActive(): Boolean {
        return structuredPrompt.selectedSkillId == "poster"
    }

    fun isNineGridPromptActive(): Boolean {
        return structuredPrompt.selectedSkillId == "nine_grid"
    }

    fun isPromptOptionalNineGridType(nineGridType: String): Boolean {
        return isPromptOptionalNineGridGenerationType(nineGridType)
    }

    fun currentUserBody(): String {
        return userBody
    }

    fun promptInlineTagsReservedWidth(): Float {
        if (structuredPrompt.selectedSkillId == null) {
            return 0f
        }
        // These labels and the fallbacks must match those used by `buildPosterPrompt` and
        // `buildNineGridPrompt`, or the reserved width will not fit the rendered tags.
        val skillLabel = if (structuredPrompt.selectedSkillId == "poster") "海报生成" else "九图生成"
        val optionLabel = if (structuredPrompt.selectedSkillId == "poster") {
            posterStyles.firstOrNull { it.id == structuredPrompt.selectedPosterStyleId }?.title
                ?: defaultPosterStyle.title
        } else {
            nineGridOptions.firstOrNull { it.id == structuredPrompt.selectedNineGridOptionId }?.title
                ?: nineGridOptions.firstOrNull()?.title
                ?: ""
        }
        return generationPromptInlineTagsReservedWidth(skillLabel, optionLabel)
    }

    /**
     * If the id is unknown, the default style is used. The body is kept, and the hint follows the
     * current suppression state.
     */
    fun selectPosterStyle(id: String): GenerationStructuredPrompt {
        restoredNineGridTypeOverride = ""
        promptTextTruncated = false
        val style = posterStyles.firstOrNull { it.id == id } ?: defaultPosterStyle
        val prompt = buildPosterPrompt(
            style = style,
            targetSourceMode = structuredPrompt.targetSourceMode,
            body = userBody,
            promptPrefixVisible = structuredPrompt.promptPrefixVisible,
            bodyHintVisible = shouldShowBodyHintForBody(userBody),
        )
        popupMode = GenerationSkillPopupMode.NONE
        return prompt
    }

    fun updateUserBody(
        displayText: String,
        cursorStart: Int,
        cursorEnd: Int,
        maxPromptLength: Int?,
    ): GenerationStructuredPrompt {
        // Reads the new body out of the full display text, which still contains tags, prefix and
        // possibly the hint.
        val extraction = extractBody(displayText, structuredPrompt)
        val cappedBody = limitBodyForPromptLength(
            body = extraction.body,
            rawPromptPrefix = structuredPrompt.rawPromptPrefix,
            promptPrefixVisible = extraction.promptPrefixVisible,
            maxPromptLength = maxPromptLength,
        )
        // The flag compares against the same soft-break-free form `limitBodyForPromptLength`
        // returns, so normalisation alone never reports truncation.
        val bodyWasTruncated = cappedBody != extraction.body.withoutPromptBodySoftBreaks()
        // A caret at the very end becomes null so the rebuilt text puts it at its own end. The
        // rebuilt length can differ after soft breaks are re-added or the body is capped.
        val movedToDocumentEnd = cursorStart == displayText.length && cursorEnd == displayText.length
        promptTextTruncated = bodyWasTruncated
        userBody = cappedBody
        // Typing anything non-blank ends the hint and prefix suppression set by
        // `clearTextKeepingTags`.
        if (cappedBody.isNotBlank()) {
            bodyHintSuppressedAfterClear = false
        }
        // After a clear-keeping-tags, the prefix stays hidden until the user types.
        val promptPrefixVisible = if (bodyHintSuppressedAfterClear && userBody.isBlank()) {
            false
        } else {
            extraction.promptPrefixVisible
        }
        val visibleBodyHint = if (extraction.hintFullyDeleted) {
            false
        } else {
            shouldShowBodyHintForBody(userBody)
        }
        val placeholderCursorStart = if (movedToDocumentEnd) null else cursorStart
        val placeholderCursorEnd = if (movedToDocumentEnd) null else cursorEnd
        return when (structuredPrompt.selectedSkillId) {
            "nine_grid" -> {
                val option = nineGridOptions.firstOrNull { it.id == structuredPrompt.selectedNineGridOptionId }
                    ?: nineGridOptions.first()
                buildNineGridPrompt(
                    option = option,
                    targetSourceMode = structuredPrompt.targetSourceMode,
                    body = userBody,
                    cursorStart = placeholderCursorStart,
                    cursorEnd = placeholderCursorEnd,
                    promptPrefixVisible = promptPrefixVisible,
                    bodyHintVisible = visibleBodyHint,
                )
            }
            "poster" -> {
                val style = posterStyles.firstOrNull { it.id == structuredPrompt.selectedPosterStyleId }
                    ?: defaultPosterStyle
                buildPosterPrompt(
                    style = style,
                    targetSourceMode = structuredPrompt.targetSourceMode,
                    body = userBody,
                    cursorStart = placeholderCursorStart,
                    cursorEnd = placeholderCursorEnd,
                    promptPrefixVisible = promptPrefixVisible,
                    bodyHintVisible = visibleBodyHint,
                )
            }
            else -> clearStructuredPrompt(userBody, cursorStart, cursorEnd)
        }
    }

    fun applyNineGridOption(id: String, targetSourceMode: Int): GenerationStructuredPrompt {
        val option = nineGridOptions.firstOrNull { it.id == id } ?: nineGridOptions.first()
        val nextTargetSourceMode = targetSourceForNineGridOption(option.id, targetSourceMode)
        promptTextTruncated = false
        bodyHintSuppressedAfterClear = false
        // The typed body is kept only when switching between nine-grid options. Coming from a
        // poster or plain prompt starts from an empty body.
        val body = if (structuredPrompt.selectedSkillId == "nine_grid") {
            userBody
        } else {
            ""
        }
        userBody = body
        restoredNineGridTypeOverride = ""
        popupMode = GenerationSkillPopupMode.NONE
        return buildNineGridPrompt(
            option,
            nextTargetSourceMode,
            body,
            bodyHintVisible = shouldShowBodyHintForBody(body),
        )
    }

    fun applyNineGridPayload(
        nineGridType: String,
        targetSourceMode: Int,
        prompt: String,
        promptPrefixVisible: Boolean = false,
    ): GenerationStructuredPrompt {
        promptTextTruncated = false
        bodyHintSuppressedAfterClear = false
        // Matched by `nineGridType`; an unknown type falls back to the first option.
        val option = nineGridOptions.firstOrNull { it.nineGridType == nineGridType } ?: nineGridOptions.first()
        val nextTargetSourceMode = targetSourceForNineGridOption(option.id, targetSourceMode)
        val displayPrompt = nineGridDisplayPromptPrefix(option, nextTargetSourceMode)
        val rawPrompt = nineGridRawPromptPrefix(option, nextTargetSourceMode)
        // The stored full prompt is split back into prefix and body, using the prefix for the
        // resolved source mode.
        val body = generationPromptBodyFromFullPrompt(
            prompt = prompt,
            displayPromptPrefix = displayPrompt,
            rawPromptPrefix = rawPrompt,
        )
        userBody = body
        popupMode = GenerationSkillPopupMode.NONE
        return buildNineGridPrompt(
            option,
            nextTargetSourceMode,
            body,
            promptPrefixVisible = promptPrefixVisible,
            bodyHintVisible = false,
        )
    }

    fun applyPosterPayload(
        styleTitle: String,
        targetSourceMode: Int,
        prompt: String,
        promptPrefixVisible: Boolean = false,
    ): GenerationStructuredPrompt {
        promptTextTruncated = false
        bodyHintSuppressedAfterClear = false
        val style = posterStyleForTitle(styleTitle)
        // No prefix is removed here; the whole payload text becomes the body.
        val body = prompt.withoutPromptBodySoftBreaks().trim()
        userBody = body
        popupMode = GenerationSkillPopupMode.NONE
        return buildPosterPrompt(
            style,
            targetSourceMode,
            body,
            promptPrefixVisible = promptPrefixVisible,
            bodyHintVisible = false,
        )
    }

    fun selectedNineGridType(): String {
        // A non-blank override wins over the selected option. Without a nine-grid selection,
        // "shop-nine-grid" is returned.
        if (restoredNineGridTypeOverride.isNotBlank()) {
            return restoredNineGridTypeOverride
        }
        return nineGridOptions
            .firstOrNull { it.id == structuredPrompt.selectedNineGridOptionId }
            ?.nineGridType
            ?: "shop-nine-grid"
    }

    fun selectedPosterStyleTitle(): String {
        return posterStyles.firstOrNull { it.id == structuredPrompt.selectedPosterStyleId }?.title ?: defaultPosterStyle.title
    }

    fun syncSource(targetSourceMode: Int): GenerationStructuredPrompt? {
        return when (structuredPrompt.selectedSkillId) {
            "nine_grid" -> {
                val option = nineGridOptions.firstOrNull { it.id == structuredPrompt.selectedNineGridOptionId }
                    ?: nineGridOptions.first()
                // Changing source can drop the nine-grid prompt entirely, returning a cleared
                // plain prompt. Otherwise the prompt is rebuilt with the new source's prefix and
                // the body kept.
                if (shouldClearNineGridOnSource(option, targetSourceMode)) {
                    clear(targetSourceMode)
                } else {
                    buildNineGridPrompt(
                        option = option,
                        targetSourceMode = targetSourceMode,
                        body = userBody,
                        promptPrefixVisible = structuredPrompt.promptPrefixVisible,
                        bodyHintVisible = structuredPrompt.bodyHintVisible,
                    )
                }
            }
            "poster" -> buildPosterPrompt(
                style = posterStyles.firstOrNull { it.id == structuredPrompt.selectedPosterStyleId } ?: defaultPosterStyle,
                targetSourceMode = targetSourceMode,
                body = userBody,
                promptPrefixVisible = structuredPrompt.promptPrefixVisible,
                bodyHintVisible = structuredPrompt.bodyHintVisible,
            )
            else -> null
        }
    }

    fun targetSourceForNineGridOption(id: String, currentMode: Int): Int {
        // The grass and space options force source mode 1. An option with a null mode keeps the
        // caller's mode, and an unknown id uses the first option.
        return (nineGridOptions.firstOrNull { it.id == id } ?: nineGridOptions.first()).targetSourceMode ?: currentMode
    }

    private fun buildNineGridPrompt(
        option: GenerationSkillOption,
        targetSourceMode: Int,
        body: String,
        cursorStart: Int? = null,
        cursorEnd: Int? = null,
        promptPrefixVisible: Boolean = true,
        bodyHintVisible: Boolean = body.isBlank(),
    ): GenerationStructuredPrompt {
        return setStructuredPrompt(
            skillId = "nine_grid",
            skillLabel = "九图生成",
            optionLabel = option.title,
            body = body,
            targetSourceMode = targetSourceMode,
            nineGridOptionId = option.id,
            posterStyleId = null,
            styleTokenSelectable = false,
            displayPromptPrefix = nineGridDisplayPromptPrefix(option, targetSourceMode),
            rawPromptPrefix = nineGridRawPromptPrefix(option, targetSourceMode),
            promptPrefixVisible = promptPrefixVisible,
            bodyHint = option.promptHint,
            bodyHintVisible = bodyHintVisible,
            cursorStart = cursorStart,
            cursorEnd = cursorEnd,
        )
    }

    // Prompt-optional nine-grid options are dropped when the source switches to text-only mode.
    private fun shouldClearNineGridOnSource(option: GenerationSkillOption, targetSourceMode: Int): Boolean {
        return targetSourceMode == 0 && option.isPromptOptionalNineGridOption()
    }

    private fun buildPosterPrompt(
        style: GenerationPosterStyle,
        targetSourceMode: Int,
        body: String,
        cursorStart: Int? = null,
        cursorEnd: Int? = null,
        promptPrefixVisible: Boolean = true,
        bodyHintVisible: Boolean = body.isBlank(),
    ): GenerationStructuredPrompt {
        return setStructuredPrompt(
            skillId = "poster",
            skillLabel = "海报生成",
            optionLabel = posterStyleOptionLabel(style),
            body = body,
            targetSourceMode = targetSourceMode,
            nineGridOptionId = null,
            posterStyleId = style.id,
            styleTokenSelectable = true,
            displayPromptPrefix = posterDisplayPromptPrefix(targetSourceMode),
            rawPromptPrefix = posterRawPromptPrefix(targetSourceMode),
            promptPrefixVisible = promptPrefixVisible,
            bodyHint = "请在此处输入营销信息或活动节点",
            bodyHintVisible = bodyHintVisible,
            cursorStart = cursorStart,
            cursorEnd = cursorEnd,
        )
    }

    private fun setStructuredPrompt(
        skillId: String,
        skillLabel: String,
        optionLabel: String,
        body: String,
        targetSourceMode: Int,
        nineGridOptionId: String?,
        posterStyleId: String?,
        styleTokenSelectable: Boolean,
        displayPromptPrefix: String,
        rawPromptPrefix: String,
        promptPrefixVisible: Boolean,
        bodyHint: String,
        bodyHintVisible: Boolean,
        cursorStart: Int?,
        cursorEnd: Int?,
    ): GenerationStructuredPrompt {
        val segments = mutableListOf<GenerationPromptSegment>()
        val text = StringBuilder()
        val skillRange = addSegment(
            text = text,
            segments = segments,
            role = "skill",
            segmentText = promptTagToken("skill", skillLabel, inlineSkillIconAsset(skillId), includeTrailingSpace = false),
            kind = "skill",
            atomic = true,
        )
        addSegment(text, segments, "space", " ", kind = "separator", atomic = true)
        val optionKind = if (styleTokenSelectable) "style" else "option"
        val optionRange = addSegment(
            text = text,
            segments = segments,
            role = "option",
            segmentText = promptTagToken("option", optionLabel, iconAsset = null, includeTrailingSpace = true),
            kind = optionKind,
            atomic = true,
        )
        // Taken before the body separator is added, so the atomic range covers only skill tag,
        // space and option tag. The separator, prefix and body stay editable.
        val deleteRange = IntRange(0, text.length - 1)
        val styleRange = if (styleTokenSelectable) optionRange else null
        addSegment(text, segments, "body_separator", " ", kind = "separator")
        addSegment(text, segments, "prompt_prefix", if (promptPrefixVisible) displayPromptPrefix else "", kind = "body")
        // Start of the body area, after the separator and the prefix if it is visible. A hint or
        // the body begins here.
        val unremovedBodyStart = text.length
        // The hint is shown only when there is no body, the caller asked for it and the option has
        // a non-blank hint. The selling-point option has a hint while the other nine-grid options
        // have none.
        val hintOnly = body.isBlank() && bodyHintVisible && bodyHint.isNotBlank()
        val bodyText = when {
            body.isNotBlank() -> body.withPromptBodySoftBreaks()
            hintOnly -> bodyHint
            else -> ""
        }
        // With no body and no hint, the body range is empty and sits at the body start, so callers
        // still get a valid position.
        val promptBodyRange = if (bodyText.isNotEmpty()) {
            val kind = if (body.isBlank()) "hint" else "body"
            addSegment(text, segments, kind, bodyText, kind = kind, selectable = true)
        } else {
            unremovedBodyStart until unremovedBodyStart
        }
        val fullText = text.toString()
        // The cursor default goes to the end of a non-blank body, otherwise to the body start,
        // which is before any hint.
        val bodyOnlyStart = if (body.isNotBlank()) text.length else unremovedBodyStart
        // While only the hint is shown, the caller's cursor is ignored and the caret is pinned
        // before the hint so typing never lands inside it.
        val safeCursorStart = when {
            hintOnly || cursorStart == null -> bodyOnlyStart
            else -> cursorStart.coerceIn(0, fullText.length)
        }
        val safeCursorEnd = when {
            hintOnly -> bodyOnlyStart
            cursorEnd == null -> safeCursorStart
            else -> cursorEnd.coerceIn(0, fullText.length)
        }
        // `bodyHintVisible` is stored as `hintOnly`, not as the requested flag, so it is false
        // whenever a body exists or the hint is blank.
        structuredPrompt = GenerationStructuredPrompt(
            displayText = fullText,
            rawPrompt = buildRawPrompt(rawPromptPrefix, body, promptPrefixVisible),
            tokenRanges = listOf(skillRange, optionRange),
            atomicPrefixRange = deleteRange,
            styleTokenRange = styleRange,
            promptBodyRange = promptBodyRange,
            displayPromptPrefix = displayPromptPrefix,
            rawPromptPrefix = rawPromptPrefix,
            promptPrefixVisible = promptPrefixVisible,
            bodyHint = bodyHint,
            bodyHintVisible = hintOnly,
            selectedSkillId = skillId,
            selectedNineGridOptionId = nineGridOptionId,
            selectedPosterStyleId = posterStyleId,
            targetSourceMode = targetSourceMode,
            segments = segments,
            textInputState = TextInputState(fullText, safeCursorStart, safeCursorEnd),
        )
        return structuredPrompt
    }

    private fun addSegment(
        text: StringBuilder,
        segments: MutableList<GenerationPromptSegment>,
        role: String,
        segmentText: String,
        kind: String,
        selectable: Boolean = false,
        atomic: Boolean = false,
    ): IntRange {
        // An empty segment adds no entry and returns an empty range at the current end. An example
        // is a hidden prompt prefix.
        if (segmentText.isEmpty()) {
            return text.length until text.length
        }
        val startIndex = text.length
        text.append(segmentText)
        val range = startIndex until text.length
        // The segment end is exclusive (`last + 1`), while the returned `IntRange` is inclusive.
        segments.add(
            GenerationPromptSegment(
                role = role,
                text = segmentText,
                start = range.first,
                end = range.last + 1,
                kind = kind,
                selectable = selectable,
                atomic = atomic,
            ),
        )
        return range
    }

    /**
     * Plain-text state with no tags, prefix or skill selection. The cursor is clamped into the
     * body, and `targetSourceMode` is carried over from the current prompt.
     */
    private fun clearStructuredPrompt(body: String, cursorStart: Int, cursorEnd: Int): GenerationStructuredPrompt {
        val safeCursorStart = cursorStart.coerceIn(0, body.length)
        val safeCursorEnd = cursorEnd.coerceIn(0, body.length)
        return GenerationStructuredPrompt(
            displayText = body,
            rawPrompt = body.trim(),
            promptBodyRange = 0 until body.length,
            targetSourceMode = structuredPrompt.targetSourceMode,
            segments = if (body.isBlank()) {
                emptyList()
            } else {
                listOf(GenerationPromptSegment("body", body, 0, body.length, kind = "body", selectable = true))
            },
            textInputState = TextInputState(body, safeCursorStart, safeCursorEnd),
        ).also {
            structuredPrompt = it
        }
    }

    private fun extractBody(currentText: String, prompt: GenerationStructuredPrompt): GenerationPromptBodyExtraction {
        // While the hint is shown, edits are first read relative to the hint, so typing before,
        // inside or over it is recovered.
        if (prompt.bodyHintVisible) {
            val fromHintEdit = extractBodyFromHintEdit(currentText, prompt)
            if (fromHintEdit != null) {
                return fromHintEdit
            }
        }
        val atomicText = prompt.atomicPrefixRange
            ?.takeUnless { it.isEmpty() }
            ?.let { range -> prompt.displayText.substring(range.first, range.last + 1) }
            .orEmpty()
        val stripped = when {
            // The tag prefix is intact, so it is stripped directly. Otherwise, if the display
            // prefix still occurs anywhere, only the text after it is kept. In that case the
            // prefix no longer leads the remainder, so `promptPrefixVisible` comes out false.
            atomicText.isNotBlank() && currentText.startsWith(atomicText) -> currentText.removePrefix(atomicText)
            atomicText.isNotBlank() && prompt.displayPromptPrefix.isNotEmpty() && currentText.contains(prompt.displayPromptPrefix) -> currentText.substring(
                currentText.indexOf(prompt.displayPromptPrefix) + prompt.displayPromptPrefix.length,
            )
            else -> currentText
        }
        val withoutTags = stripped.removePromptTagTokens().withoutPromptBodySoftBreaks().trimStart()
        val promptPrefixMatched = startsWithPromptPrefix(withoutTags, prompt.displayPromptPrefix)
        val withoutPrefix = if (promptPrefixMatched) {
            removePromptPrefix(withoutTags, prompt.displayPromptPrefix)
        } else {
            withoutTags
        }
        // The current hint and both known hints are stripped, so leftovers of a hint still count
        // as empty after switching skill or option.
        val withoutHint = withoutPrefix.removeHintTextRemainder(
            listOf(prompt.bodyHint, "请在此处输入营销信息或活动节点", "请在此处输入产品名称"),
            allowDebouncedThreshold = prompt.bodyHintVisible,
        )
        return GenerationPromptBodyExtraction(
            body = withoutHint.withoutPromptBodySoftBreaks().trimStart(),
            promptPrefixVisible = promptPrefixMatched,
        )
    }

    private fun buildRawPrompt(rawPrefix: String, body: String, promptPrefixVisible: Boolean): String {
        val trimmedBody = body.trim()
        // The raw prefix is prepended only when it is visible and non-blank. The result has soft
        // breaks removed and is trimmed.
        return if (promptPrefixVisible && rawPrefix.isNotBlank()) {
            (rawPrefix + trimmedBody).withoutPromptBodySoftBreaks().trim()
        } else {
            trimmedBody
        }
    }

    private fun limitBodyForPromptLength(
        body: String,
        rawPromptPrefix: String,
        promptPrefixVisible: Boolean,
        maxPromptLength: Int?,
    ): String {
        // With no limit, the body is only normalised, never trimmed or cut.
        if (maxPromptLength == null) {
            return body.withoutPromptBodySoftBreaks()
        }
        val normalizedBody = body.withoutPromptBodySoftBreaks()
        val fullPrompt = buildRawPrompt(rawPromptPrefix, normalizedBody, promptPrefixVisible)
        if (fullPrompt.length <= maxPromptLength) {
            return normalizedBody
        }

        val prefixLength = buildRawPrompt(rawPromptPrefix, "", promptPrefixVisible).length
        // If the prefix alone reaches the limit, the body is cut to nothing rather than a negative
        // length. For example, with max 20 and the visible prefix "请生成一张海报：" (8 characters), the
        // body keeps its first 12 characters after trimming.
        val allowedBodyLength = (maxPromptLength - prefixLength).coerceAtLeast(0)
        return normalizedBody.trim().take(allowedBodyLength)
    }

    private fun String.removeHintTextRemainder(
        hints: List<String>,
        allowDebouncedThreshold: Boolean,
    ): String {
        return removeGenerationPromptHintTextRemainder(
            value = this,
            hints = hints,
            allowDebouncedThreshold = allowDebouncedThreshold,
        )
    }

    private fun startsWithPromptPrefix(value: String, prefix: String): Boolean {
        // A blank prefix never matches.
        if (prefix.isBlank()) {
            return false
        }
        if (value.startsWith(prefix)) {
            return true
        }
        // The prefix with every "\n" removed is also accepted. The retry runs only when that
        // removal changes the prefix.
        val normalizedPrefix = prefix.replace("\n", "")
        return normalizedPrefix != prefix && value.startsWith(normalizedPrefix)
    }

    private fun removePromptPrefix(value: String, prefix: String): String {
        if (prefix.isBlank()) {
            return value
        }
        if (value.startsWith(prefix)) {
            return value.removePrefix(prefix)
        }
        val normalizedPrefix = prefix.replace("\n", "")
        return if (normalizedPrefix != prefix && value.startsWith(normalizedPrefix)) {
            value.removePrefix(normalizedPrefix)
        } else {
            value
        }
    }

    /**
     * Source mode 1 asks for a reference-image-based poster. Every other mode uses the plain
     * wording, and the raw prefix below is the same text.
     */
    private fun posterDisplayPromptPrefix(targetSourceMode: Int): String {
        if (targetSourceMode == 1) {
            return "请根据参考图，生成一张海报："
        }
        return "请生成一张海报："
    }

    private fun posterRawPromptPrefix(targetSourceMode: Int): String {
        if (targetSourceMode == 1) {
            return "请根据参考图，生成一张海报："
        }
        return "请生成一张海报："
    }

    private fun nineGridDisplayPromptPrefix(option: GenerationSkillOption, targetSourceMode: Int): String {
        // Only the selling-point option's prefix depends on the source. Mode 1 asks for a
        // product-image-based set, and other options use their fixed prefix.
        if (option.id == "selling_point_nine_grid") {
            return if (targetSourceMode == 1) {
                "请根据产品图，生成一套带有文字图片的九宫格营销图："
            } else {
                "请生成一套带有文字图片的九宫格营销图："
            }
        }
        return option.displayPromptPrefix
    }

    private fun nineGridRawPromptPrefix(option: GenerationSkillOption, targetSourceMode: Int): String {
        if (option.id == "selling_point_nine_grid") {
            return if (targetSourceMode == 1) {
                "请根据产品图，生成一套带有文字图片的九宫格营销图："
            } else {
                "请生成一套带有文字图片的九宫格营销图："
            }
        }
        return option.rawPromptPrefix
    }

    /**
     * For example, "X风格" and "X" both match a style titled "X" or "X风格". The untrimmed argument is
     * also tried as a style id. A blank title gives the default style.
     */
    private fun posterStyleForTitle(styleTitle: String): GenerationPosterStyle {
        val normalizedTitle = styleTitle.trim().removeSuffix("风格")
        if (normalizedTitle.isBlank()) {
            return defaultPosterStyle
        }
        return posterStyles.firstOrNull { style ->
            val current = style.title.trim()
            current == normalizedTitle || current.removeSuffix("风格") == normalizedTitle || style.id == styleTitle
        } ?: defaultPosterStyle
    }

    private fun shouldShowBodyHintForBody(body: String): Boolean {
        return body.isBlank() && !bodyHintSuppressedAfterClear
    }

    private fun extractBodyFromHintEdit(
        currentText: String,
        prompt: GenerationStructuredPrompt,
    ): GenerationPromptBodyExtraction? {
        val hintSegment = prompt.segments.firstOrNull { it.role == "hint" }
        val userPrefix = if (hintSegment == null) {
            prompt.displayText
        } else {
            prompt.displayText.substring(0, hintSegment.start)
        }
        // If the text before the hint was changed, this path gives up and returns null, and
        // `extractBody` handles the edit generically.
        if (!currentText.startsWith(userPrefix)) {
            return null
        }
        val editableUserText = currentText.removePrefix(userPrefix)
        val hintText = hintSegment?.text ?: prompt.bodyHint
        if (hintSegment == null) {
            return GenerationPromptBodyExtraction(
                body = extractBodyAreaTextFromHint(editableUserText, hintText).orEmpty().trimStart(),
                promptPrefixVisible = prompt.promptPrefixVisible,
            )
        }

        // The user removed the whole hint. `hintFullyDeleted` keeps `updateUserBody` from showing
        // it again.
        if (editableUserText.isEmpty()) {
            return GenerationPromptBodyExtraction(
                body = "",
                hintFullyDeleted = true,
                promptPrefixVisible = prompt.promptPrefixVisible,
            )
        }
        // A partly deleted hint counts as an empty body, not as user text.
        if (isGenerationPromptHintDeletionRemainder(editableUserText, hintText)) {
            return GenerationPromptBodyExtraction(
                body = "",
                promptPrefixVisible = prompt.promptPrefixVisible,
            )
        }
        return GenerationPromptBodyExtraction(
            body = extractBodyAreaTextFromHint(editableUserText, hintText).orEmpty().trimStart(),
            promptPrefixVisible = prompt.promptPrefixVisible,
        )
    }

    private fun extractBodyAreaTextFromHint(editableUserText: String, hintText: String): String? {
        return extractGenerationPromptBodyAreaTextFromHint(editableUserText, hintText)
    }
}
