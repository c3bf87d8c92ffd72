/*
 * Keeps the prompt text of a generation input field in step with a selected skill and option. The
 * view model builds a display string with this layout: a hidden tag token for the skill, a space,
 * a hidden tag token for the option, a space, an optional fixed prompt prefix, and then either the
 * user's body or a hint. It records the segment ranges, the cursor and the raw prompt in a
 * GenerationStructuredPrompt. Edit callbacks such as updateUserBody and deleteAtomicPrefixIfNeeded
 * read the field's new text, recover the body by stripping tokens, prefix and hint, and then
 * rebuild the prompt. If the tags were broken, they fall back to a plain prompt that holds only
 * the body. Selection, payload and clear methods reset the shared state (userBody, hint
 * suppression, truncation flag, restored nine-grid type) in different combinations. Top-level
 * helpers encode tag tokens as zero-width characters, strip those tokens while moving the
 * selection, and add or remove zero-width soft breaks in long ASCII runs.
 */
package com.miravik.kuikly.shared.pages.creation

import com.miravik.kuikly.shared.model.GenerationPosterStyle
import com.tencent.kuikly.core.reactive.collection.ObservableList
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.views.InputSpans
import com.tencent.kuikly.core.views.TextInputState

/**
 * Holds one current structuredPrompt and replaces it on every user action. Each builder
 * (setStructuredPrompt, clearStructuredPrompt, clear) both stores the new prompt and returns it,
 * so callers can use the return value or read the property.
 */
class GenerationSkillViewModel {
    /**
     * Observable, so the UI follows changes. The init block seeds it, and updatePosterStyles only
     * replaces it with a non-empty list, so this class never leaves it empty.
     */
    val posterStyles: ObservableList<GenerationPosterStyle> by observableList()

    /**
     * Falls back to the built-in style only if the list has somehow been emptied from outside.
     */
    val defaultPosterStyle: GenerationPosterStyle
        get() = posterStyles.firstOrNull() ?: DEFAULT_POSTER_STYLE

    /**
     * The body text that setStructuredPrompt renders after the prefix. It is kept across skill,
     * style and source switches so that typed text survives them.
     */
    private var userBody: String = ""
    /**
     * Set only by applyNineGridPayload, to the payload's type string. selectedNineGridType prefers
     * it over the selected option's type. clear, applyDefaultPosterTemplate, selectPosterStyle and
     * applyNineGridOption reset it to empty.
     */
    private var restoredNineGridTypeOverride: String = ""
    /**
     * Set by updateUserBody when the body had to be cut to fit maxPromptLength. It is read and
     * reset by consumePromptTextTruncated.
     */
    private var promptTextTruncated: Boolean = false
    /**
     * Set by clearTextKeepingTags. While it is true and the body is blank, the hint stays hidden
     * and updateUserBody keeps the prefix hidden. It turns false once a non-blank body is typed or
     * a new option or payload is applied.
     */
    private var bodyHintSuppressedAfterClear: Boolean = false
    var structuredPrompt: GenerationStructuredPrompt = GenerationStructuredPrompt()
        private set

    /**
     * Fixed options. Every lookup by id or type falls back to the first entry. A null
     * targetSourceMode means the option keeps the caller's mode (see
     * targetSourceForNineGridOption). An empty promptHint means no hint segment is rendered,
     * because setStructuredPrompt needs a non-blank hint.
     */
    val nineGridOptions: List<GenerationSkillOption> = listOf(
        GenerationSkillOption(
            id = "grass_nine_grid",
            title = "种草九图",
            description = "生成具有叙事逻辑的电商种草九宫格图",
            thumbnailAsset = "nine_grid_seed_grass.png",
            targetSourceMode = 1,
            nineGridType = "shop-nine-grid",
            displayPromptPrefix = "请根据商品图生成一套具有温润生活感和叙事逻辑的电商九图。",
            rawPromptPrefix = "请根据商品图生成一套具有温润生活感和叙事逻辑的电商九图。",
            promptHint = "",
        ),
        GenerationSkillOption(
            id = "space_nine_grid",
            title = "空间九图",
            description = "基于参考图生成逻辑闭环的全屋空间九宫格",
            thumbnailAsset = "nine_grid_seed_space.png",
            targetSourceMode = 1,
            nineGridType = "spatial-consistency-generator",
            displayPromptPrefix = "请根据空间参考图，生成一套高保真 1:1 九宫格展示方案。",
            rawPromptPrefix = "请根据空间参考图，生成一套高保真 1:1 九宫格展示方案。",
            promptHint = "",
        ),
        GenerationSkillOption(
            id = "selling_point_nine_grid",
            title = "卖点九图",
            description = "直击核心卖点，适合高信息密度场景",
            thumbnailAsset = "nine_grid_seed_selling_point.png",
            targetSourceMode = null,
            nineGridType = "nine-grid-text-pic",
            displayPromptPrefix = "请生成一套带有文字图片的九宫格营销图：",
            rawPromptPrefix = "请生成一套带有文字图片的九宫格营销图：",
            promptHint = "请在此处输入产品名称",
        ),
    )

    /**
     * Each open method sets this, and it does nothing else. dismissPopup and most apply, select
     * and clear methods set it back to NONE.
     */
    var popupMode: GenerationSkillPopupMode = GenerationSkillPopupMode.NONE
        private set

    /**
     * Seeds the list so that defaultPosterStyle has a real first entry before any styles arrive.
     */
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
     * An empty list is ignored, so the previous styles stay. If the current poster prompt's style
     * id is missing from the new list, the prompt is rebuilt with the new first style. The rebuild
     * keeps the body and the prefix and hint flags. If the id still exists, the prompt is left as
     * it is.
     */
    fun updatePosterStyles(styles: List<GenerationPosterStyle>) {
        if (styles.isNotEmpty()) {
            posterStyles.clear()
            posterStyles.addAll(styles)
            val selectedPosterStyleId = structuredPrompt.selectedPosterStyleId
            // Only poster prompts carry a style id. Nine-grid and plain prompts need no rebuild.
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
     * Resets all edit state and leaves a plain prompt with no skill and only the source mode.
     * Afterwards isPosterPromptActive and isNineGridPromptActive are false, and syncSource returns
     * null.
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

    /**
     * Uses the same resets as clear, then builds a poster prompt with the default style and an
     * empty body. Through buildPosterPrompt's defaults the prefix is visible and the hint is
     * shown.
     */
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
     * Keeps the skill and option tokens but empties the body and hides both the prefix and the
     * hint. Setting the suppression flag makes later updateUserBody calls keep them hidden until
     * the user types something non-blank. With no skill selected, the result is an empty plain
     * prompt. The restored nine-grid type and popupMode are left untouched.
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

    /**
     * Decides whether an edit removed the tag tokens. The checks run in this order. If there is no
     * atomic range (already plain), it is a normal edit. If one character was deleted right after
     * the option token, the prompt drops to plain text. If the token text still leads, it is a
     * normal edit. If the field is blank, the prompt becomes an empty plain prompt. If the display
     * or raw prefix is still present, it is a normal edit. Otherwise the tokens were damaged and
     * the remaining user text becomes a plain prompt.
     */
    fun deleteAtomicPrefixIfNeeded(
        previousState: GenerationStructuredPrompt,
        nextDisplayText: String,
        cursorStart: Int,
        cursorEnd: Int,
        maxPromptLength: Int?,
    ): GenerationStructuredPrompt {
        // Cleared first so that only a truncation inside updateUserBody on this call can set it
        // again.
        promptTextTruncated = false
        val deleteRange = previousState.atomicPrefixRange ?: return updateUserBody(
            displayText = nextDisplayText,
            cursorStart = cursorStart,
            cursorEnd = cursorEnd,
            maxPromptLength = maxPromptLength,
        )
        // The atomic range covers the skill token, the space and the option token, but not the
        // separator before the body.
        val atomicPrefix = previousState.displayText.substring(deleteRange.first, deleteRange.last + 1)
        // Backspace on the separator after the option token counts as deleting the tags. Without
        // this check the text would still start with the token text and be treated as a normal
        // edit.
        if (isDeletionAtSecondTagEnd(previousState, nextDisplayText)) {
            userBody = promptTextAfterDeletingInlineTags(previousState, nextDisplayText)
            return clearStructuredPrompt(userBody, 0, 0)
        }
        if (nextDisplayText.startsWith(atomicPrefix)) {
            return updateUserBody(nextDisplayText, cursorStart, cursorEnd, maxPromptLength)
        }
        if (nextDisplayText.isBlank()) {
            userBody = ""
            return clearStructuredPrompt("", 0, 0)
        }
        // The tokens no longer lead, but the prefix survives. updateUserBody's extraction then
        // cuts everything up to the prefix.
        if (nextDisplayText.contains(previousState.displayPromptPrefix) || nextDisplayText.contains(previousState.rawPromptPrefix)) {
            return updateUserBody(nextDisplayText, cursorStart, cursorEnd, maxPromptLength)
        }
        // Neither the tokens nor the prefix survived, so the leftover text is kept as a plain
        // body.
        userBody = promptTextAfterDeletingInlineTags(previousState, nextDisplayText)
        return clearStructuredPrompt(userBody, 0, 0)
    }

    /**
     * Cuts the text from the rendered prefix or the first editable segment onward, then removes
     * tag tokens, soft breaks and leading whitespace. It drops an unchanged hint and swaps the
     * display prefix for the raw prefix. If nothing remains, it falls back to the previous
     * rawPrompt. So deleting the tags of an empty-bodied prompt leaves that raw prompt as plain
     * text.
     */
    private fun promptTextAfterDeletingInlineTags(previousState: GenerationStructuredPrompt, nextText: String): String {
        val withoutTags = withoutPromptBodySoftBreaks(
            removePromptTagTokens(bodyDisplayTextAfterInlineTags(previousState, nextText))
        ).trimStart()
        val userText = removeUnchangedBodyHint(previousState, withoutTags)
        return userText.ifBlank {
            withoutPromptBodySoftBreaks(previousState.rawPrompt).trim()
        }
    }

    fun hasClearableText(): Boolean {
        return structuredPrompt.hasClearableText()
    }

    fun promptInputState(): TextInputState = structuredPrompt.textInputState

    fun promptInputSpans(): InputSpans = structuredPrompt.inputSpans()

    /**
     * Returns the display text with the two tokens and the space between them removed. The
     * separator that follows the option token stays. Plain prompts and empty texts are returned
     * unchanged.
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
     * Read-and-reset, so each truncating edit is reported once.
     */
    fun consumePromptTextTruncated(): Boolean {
        val value = promptTextTruncated
        promptTextTruncated = false
        return value
    }

    /**
     * Protects the current token text only when the incoming text still begins with it exactly.
     * Any other tag tokens in the rest of the text (for example pasted ones) are removed, and the
     * selection is shifted to match.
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

    /**
     * Zero for a plain prompt. Otherwise it computes the same skill and option labels that
     * setStructuredPrompt renders, with the same fallbacks to the default style and to the first
     * nine-grid option's title. The labels are passed to the width helper.
     */
    fun promptInlineTagsReservedWidth(): Float {
        if (structuredPrompt.selectedSkillId == null) {
            return 0f
        }
        val skillLabel = if (structuredPrompt.selectedSkillId == "poster") "海报生成" else "九图生成"
        val optionLabel = if (structuredPrompt.selectedSkillId == "poster") {
            posterStyleOptionLabel(posterStyles.firstOrNull { it.id == structuredPrompt.selectedPosterStyleId }
                ?: defaultPosterStyle)
        } else {
            nineGridOptions.firstOrNull { it.id == structuredPrompt.selectedNineGridOptionId }?.title
                ?: nineGridOptions.firstOrNull()?.title
                ?: ""
        }
        return generationPromptInlineTagsReservedWidth(skillLabel, optionLabel)
    }

    /**
     * An unknown id falls back to the default style. The prompt always becomes a poster prompt,
     * even from nine-grid or plain, and keeps userBody and the current prefix visibility. The hint
     * shows only for a blank body that has not been suppressed.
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

    /**
     * Main edit path. It extracts the body from the raw field text using the current prompt's
     * layout and caps it to maxPromptLength. It then updates the truncation and suppression flags
     * and rebuilds the prompt for the selected skill. With no skill selected it produces a plain
     * prompt at the caller's cursor.
     */
    fun updateUserBody(
        displayText: String,
        cursorStart: Int,
        cursorEnd: Int,
        maxPromptLength: Int?,
    ): GenerationStructuredPrompt {
        val extraction = extractBody(displayText, structuredPrompt)
        val cappedBody = limitBodyForPromptLength(
            body = extraction.body,
            rawPromptPrefix = structuredPrompt.rawPromptPrefix,
            promptPrefixVisible = extraction.promptPrefixVisible,
            maxPromptLength = maxPromptLength,
        )
        // The comparison is against the body with soft breaks removed, so re-inserted breaks are
        // not mistaken for truncation. When the length limit applies, its trim also counts as a
        // change.
        val bodyWasTruncated = cappedBody != withoutPromptBodySoftBreaks(extraction.body)
        // A collapsed caret at the very end becomes a null cursor. setStructuredPrompt then puts
        // the caret at the end of the rebuilt text, whose length can differ from the input once
        // soft breaks are re-inserted.
        val movedToDocumentEnd = cursorStart == displayText.length && cursorEnd == displayText.length
        promptTextTruncated = bodyWasTruncated
        userBody = cappedBody
        if (cappedBody.isNotBlank()) {
            bodyHintSuppressedAfterClear = false
        }
        // After clearTextKeepingTags, the prefix stays hidden until the body gets non-blank text,
        // even if the extraction matched it.
        val promptPrefixVisible = if (bodyHintSuppressedAfterClear && userBody.isBlank()) {
            false
        } else {
            extraction.promptPrefixVisible
        }
        // If the user erased the whole hint, it is not shown again for the now-empty body.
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

    /**
     * The body is kept only when switching between nine-grid options. Coming from poster or plain
     * starts empty. The option's fixed source mode, if any, overrides the caller's mode, and the
     * prefix is shown by buildNineGridPrompt's default.
     */
    fun applyNineGridOption(id: String, targetSourceMode: Int): GenerationStructuredPrompt {
        val option = nineGridOptions.firstOrNull { it.id == id } ?: nineGridOptions.first()
        val nextTargetSourceMode = targetSourceForNineGridOption(option.id, targetSourceMode)
        promptTextTruncated = false
        bodyHintSuppressedAfterClear = false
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

    /**
     * Restores a saved nine-grid prompt. An unknown type falls back to the first option, but the
     * original type string is kept as the override so that selectedNineGridType still reports it.
     * The body is the full prompt with the raw or display prefix removed. The hint is hidden, and
     * the prefix shows only when requested.
     */
    fun applyNineGridPayload(
        nineGridType: String,
        targetSourceMode: Int,
        prompt: String,
        promptPrefixVisible: Boolean = false,
    ): GenerationStructuredPrompt {
        promptTextTruncated = false
        bodyHintSuppressedAfterClear = false
        val option = nineGridOptions.firstOrNull { it.nineGridType == nineGridType } ?: nineGridOptions.first()
        val nextTargetSourceMode = targetSourceForNineGridOption(option.id, targetSourceMode)
        // The prefixes are computed for the resolved mode, because the selling-point option's
        // wording depends on it.
        val displayPrompt = nineGridDisplayPromptPrefix(option, nextTargetSourceMode)
        val rawPrompt = nineGridRawPromptPrefix(option, nextTargetSourceMode)
        val body = generationPromptBodyFromFullPrompt(
            prompt = prompt,
            displayPrefix = displayPrompt,
            rawPrefix = rawPrompt,
        )
        userBody = body
        restoredNineGridTypeOverride = nineGridType
        popupMode = GenerationSkillPopupMode.NONE
        return buildNineGridPrompt(
            option,
            nextTargetSourceMode,
            body,
            promptPrefixVisible = promptPrefixVisible,
            bodyHintVisible = false,
        )
    }

    /**
     * The style is matched loosely by title. Unlike applyNineGridPayload, the whole prompt, with
     * soft breaks removed and trimmed, becomes the body; no prefix is stripped from it.
     */
    fun applyPosterPayload(
        styleTitle: String,
        targetSourceMode: Int,
        prompt: String,
        promptPrefixVisible: Boolean = false,
    ): GenerationStructuredPrompt {
        promptTextTruncated = false
        bodyHintSuppressedAfterClear = false
        val style = posterStyleForTitle(styleTitle)
        val body = withoutPromptBodySoftBreaks(prompt).trim()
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

    /**
     * With no override and no nine-grid option selected (poster or plain), the fixed
     * "shop-nine-grid" type is returned.
     */
    fun selectedNineGridType(): String {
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

    /**
     * Rebuilds the current prompt for a new source mode, keeping the body and the prefix and hint
     * flags. It returns null and changes nothing when no skill is selected. A prompt-optional
     * nine-grid option moved to mode 0 is fully cleared instead. The mode is used as given,
     * without targetSourceForNineGridOption.
     */
    fun syncSource(targetSourceMode: Int): GenerationStructuredPrompt? {
        return when (structuredPrompt.selectedSkillId) {
            "nine_grid" -> {
                val option = nineGridOptions.firstOrNull { it.id == structuredPrompt.selectedNineGridOptionId }
                    ?: nineGridOptions.first()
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

    /**
     * Example: grass_nine_grid always yields 1, while selling_point_nine_grid returns currentMode
     * unchanged. Unknown ids use the first option.
     */
    fun targetSourceForNineGridOption(id: String, currentMode: Int): Int {
        return (nineGridOptions.firstOrNull { it.id == id } ?: nineGridOptions.first()).targetSourceMode ?: currentMode
    }

    /**
     * Nine-grid wrapper around setStructuredPrompt. The option token is not a style token, the
     * prefix depends on the option and mode, and the option's own hint is used. By default the
     * prefix shows and the hint shows for a blank body.
     */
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
        return targetSourceMode == 0 && isPromptOptionalNineGridOption(option)
    }

    /**
     * Poster wrapper around setStructuredPrompt. The option token doubles as the selectable style
     * token, the prefix depends only on the mode, and the hint is a fixed text.
     */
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

    /**
     * Lays out the display text left to right and records each piece as a segment. Example with a
     * skill token of length a and an option token of length b: the skill takes 0 until a, the
     * space is at a, and the option takes a+1 until a+1+b. The atomic range is then 0..a+b, the
     * body separator sits at a+b+1, and the prefix starts at a+b+2. The result replaces
     * structuredPrompt.
     */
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
        // The token's first field is the literal "skill", not the skill id. The skill id only
        // picks the icon asset.
        val skillRange = addSegment(
            text = text,
            segments = segments,
            role = "skill",
            segmentText = promptTagToken("skill", skillLabel, inlineSkillIconAsset(skillId), locked = false),
            kind = "skill",
            atomic = true,
        )
        // The space between the tokens is atomic, so it falls inside deleteRange together with
        // both tokens.
        addSegment(text, segments, "space", " ", kind = "separator", atomic = true)
        val optionKind = if (styleTokenSelectable) "style" else "option"
        val optionRange = addSegment(
            text = text,
            segments = segments,
            role = "option",
            segmentText = promptTagToken("option", optionLabel, posterStyleId = null, locked = true),
            kind = optionKind,
            atomic = true,
        )
        // Taken before the body separator is appended, so the range ends on the option token's
        // last character.
        val deleteRange = IntRange(0, text.length - 1)
        val styleRange = if (styleTokenSelectable) optionRange else null
        // The body separator is not atomic. This is the character isDeletionAtSecondTagEnd watches
        // for.
        addSegment(text, segments, "body_separator", " ", kind = "separator")
        // A hidden prefix appends an empty string, so addSegment records no prefix segment.
        addSegment(text, segments, "prompt_prefix", if (promptPrefixVisible) displayPromptPrefix else "", kind = "body")
        val unremovedBodyStart = text.length
        // The hint is rendered only when the body is blank, the hint is wanted and the hint text
        // is non-blank. The empty hints of two nine-grid options therefore never render.
        val hintOnly = body.isBlank() && bodyHintVisible && bodyHint.isNotBlank()
        val bodyText = when {
            // Soft breaks go only into the rendered body. rawPrompt below is built from the
            // unbroken body.
            body.isNotBlank() -> withPromptBodySoftBreaks(body)
            hintOnly -> bodyHint
            else -> ""
        }
        // With neither a body nor a hint, the editable range is empty and sits where the body
        // would start.
        val promptBodyRange = if (bodyText.isNotEmpty()) {
            val kind = if (body.isBlank()) "hint" else "body"
            addSegment(text, segments, kind, bodyText, kind = kind, selectable = true)
        } else {
            unremovedBodyStart until unremovedBodyStart
        }
        val fullText = text.toString()
        // With a real body this is the end of the text. Otherwise it is the position just before
        // the hint.
        val bodyOnlyStart = if (body.isNotBlank()) text.length else unremovedBodyStart
        // While the hint is shown, the caller's cursor is ignored and the caret is pinned before
        // the hint. A null end collapses onto the start.
        val safeCursorStart = when {
            hintOnly || cursorStart == null -> bodyOnlyStart
            else -> cursorStart.coerceIn(0, fullText.length)
        }
        val safeCursorEnd = when {
            hintOnly -> bodyOnlyStart
            cursorEnd == null -> safeCursorStart
            else -> cursorEnd.coerceIn(0, fullText.length)
        }
        // bodyHintVisible is stored as hintOnly, so it is true only when a hint segment was
        // actually rendered. extractBody relies on this.
        structuredPrompt = GenerationStructuredPrompt(
            displayText = fullText,
            rawPrompt = buildRawPrompt(rawPromptPrefix, body, promptPrefixVisible),
            tokenRanges = listOf(skillRange, optionRange),
            atomicPrefixRange = deleteRange,
            styleTokenRange = styleRange,
            editableBodyRange = promptBodyRange,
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

    /**
     * Appends the text and records a segment whose id is the role argument and whose role is the
     * kind argument. Empty text records nothing and returns an empty range at the current end.
     */
    private fun addSegment(
        text: StringBuilder,
        segments: MutableList<GenerationPromptSegment>,
        role: String,
        segmentText: String,
        kind: String,
        selectable: Boolean = false,
        atomic: Boolean = false,
    ): IntRange {
        if (segmentText.isEmpty()) {
            return text.length until text.length
        }
        val startIndex = text.length
        text.append(segmentText)
        val range = startIndex until text.length
        segments.add(
            GenerationPromptSegment(
                id = role,
                text = segmentText,
                start = range.first,
                endExclusive = range.last + 1,
                role = kind,
                editable = selectable,
                atomicPrefix = atomic,
            ),
        )
        return range
    }

    /**
     * Plain prompt with no skill, tokens or prefix. Only the source mode carries over. The cursor
     * is clamped to the body length, and a blank body produces no segments.
     */
    private fun clearStructuredPrompt(body: String, cursorStart: Int, cursorEnd: Int): GenerationStructuredPrompt {
        val safeCursorStart = cursorStart.coerceIn(0, body.length)
        val safeCursorEnd = cursorEnd.coerceIn(0, body.length)
        return GenerationStructuredPrompt(
            displayText = body,
            rawPrompt = body.trim(),
            editableBodyRange = 0 until body.length,
            targetSourceMode = structuredPrompt.targetSourceMode,
            segments = if (body.isBlank()) {
                emptyList()
            } else {
                listOf(GenerationPromptSegment("body", body, 0, body.length, role = "body", editable = true))
            },
            textInputState = TextInputState(body, safeCursorStart, safeCursorEnd),
        ).also {
            structuredPrompt = it
        }
    }

    /**
     * Recovers the body in stages. First it tries the hint-edit path when a hint is showing. Then
     * it removes the intact token text. If the tokens are broken but the prefix is found, it cuts
     * everything through the prefix. Next it removes tokens, soft breaks and leading whitespace,
     * then a leading prompt prefix, then hint leftovers. promptPrefixVisible reports whether the
     * prefix led the tokenless text.
     */
    private fun extractBody(currentText: String, prompt: GenerationStructuredPrompt): GenerationPromptBodyExtraction {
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
            atomicText.isNotBlank() && currentText.startsWith(atomicText) -> currentText.removePrefix(atomicText)
            atomicText.isNotBlank() && prompt.displayPromptPrefix.isNotEmpty() && currentText.contains(prompt.displayPromptPrefix) -> currentText.substring(
                currentText.indexOf(prompt.displayPromptPrefix) + prompt.displayPromptPrefix.length,
            )
            else -> currentText
        }
        val withoutTags = withoutPromptBodySoftBreaks(removePromptTagTokens(stripped)).trimStart()
        val promptPrefixMatched = startsWithPromptPrefix(withoutTags, prompt.displayPromptPrefix)
        val withoutPrefix = if (promptPrefixMatched) {
            removePromptPrefix(withoutTags, prompt.displayPromptPrefix)
        } else {
            withoutTags
        }
        // Both fixed hint texts are listed besides the current one, so hint text left over from
        // either skill is removed. Leading hint fragments are dropped only while the hint is
        // showing.
        val withoutHint = withoutPrefix.removeHintTextRemainder(
            listOf(prompt.bodyHint, "请在此处输入营销信息或活动节点", "请在此处输入产品名称"),
            allowDebouncedThreshold = prompt.bodyHintVisible,
        )
        return GenerationPromptBodyExtraction(
            body = withoutPromptBodySoftBreaks(withoutHint).trimStart(),
            promptPrefixVisible = promptPrefixMatched,
        )
    }

    /**
     * Example: the prefix "P：" with the body "  abc " gives "P：abc". The prefix is added only when
     * it is visible and non-blank.
     */
    private fun buildRawPrompt(rawPrefix: String, body: String, promptPrefixVisible: Boolean): String {
        val trimmedBody = body.trim()
        return if (promptPrefixVisible && rawPrefix.isNotBlank()) {
            withoutPromptBodySoftBreaks(rawPrefix + trimmedBody).trim()
        } else {
            trimmedBody
        }
    }

    /**
     * Example: a visible 8-character raw prefix, a max of 20 and a 15-character body give a
     * 23-character prompt. The prompt is too long, so the allowed body length is 20 - 8 = 12 and
     * the trimmed body is cut to 12 characters. A null max only removes soft breaks.
     */
    private fun limitBodyForPromptLength(
        body: String,
        rawPromptPrefix: String,
        promptPrefixVisible: Boolean,
        maxPromptLength: Int?,
    ): String {
        if (maxPromptLength == null) {
            return withoutPromptBodySoftBreaks(body)
        }
        val normalizedBody = withoutPromptBodySoftBreaks(body)
        val fullPrompt = buildRawPrompt(rawPromptPrefix, normalizedBody, promptPrefixVisible)
        if (fullPrompt.length <= maxPromptLength) {
            return normalizedBody
        }

        val prefixLength = buildRawPrompt(rawPromptPrefix, "", promptPrefixVisible).length
        val allowedBodyLength = (maxPromptLength - prefixLength).coerceAtLeast(0)
        // Trimming first means that surrounding whitespace does not use up the allowed length.
        return normalizedBody.trim().take(allowedBodyLength)
    }

    private fun String.removeHintTextRemainder(
        hints: List<String>,
        allowDebouncedThreshold: Boolean,
    ): String {
        return removeGenerationPromptHintTextRemainder(
            source = this,
            hints = hints,
            resolvedHintIsVisible = allowDebouncedThreshold,
        )
    }

    /**
     * A prefix also matches with its newlines removed, for text where the line breaks were lost. A
     * blank prefix never matches.
     */
    private fun startsWithPromptPrefix(value: String, prefix: String): Boolean {
        if (prefix.isBlank()) {
            return false
        }
        if (value.startsWith(prefix)) {
            return true
        }
        val normalizedPrefix = prefix.replace("\n", "")
        return normalizedPrefix != prefix && value.startsWith(normalizedPrefix)
    }

    /**
     * Removes whichever variant startsWithPromptPrefix would accept, and leaves the value
     * unchanged otherwise.
     */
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
     * Mode 1 gets the reference-image wording. Every other mode gets the shorter text.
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

    /**
     * Only the selling-point option's prefix depends on the mode. The other options always use
     * their fixed prefix.
     */
    private fun nineGridDisplayPromptPrefix(option: GenerationSkillOption, targetSourceMode: Int): String {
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
     * Takes away the suffix that posterStyleOptionLabel adds and compares titles with or without
     * it. It also accepts the untrimmed input as a style id. Example: "智能推荐风格" becomes "智能推荐" and
     * matches the default style. A blank title or no match gives the default style.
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

    /**
     * Handles edits made while the hint is showing. The text before the hint segment must still
     * lead, otherwise it returns null so that the general extraction runs. An empty remainder
     * means the whole hint was erased. A remainder that is a shorter in-order subsequence of the
     * hint means a partial hint deletion, with an empty body. Anything else is treated as text
     * typed into or around the hint.
     */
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

        if (editableUserText.isEmpty()) {
            return GenerationPromptBodyExtraction(
                body = "",
                hintFullyDeleted = true,
                promptPrefixVisible = prompt.promptPrefixVisible,
            )
        }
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

/**
 * Used whenever the style list is empty or a style lookup finds no match.
 */
internal val DEFAULT_POSTER_STYLE = GenerationPosterStyle(
    id = "default",
    title = "智能推荐",
    thumbnailUrl = "https://assets.example/posters/auto-recommend.png",
)

/**
 * Finds where the user's text starts, in three tiers. First it cuts from the first occurrence of
 * the rendered prefix. Failing that, it cuts from the first non-blank editable segment's text
 * (body or hint). As a last step it removes the old token text only if it still leads. Because
 * indexOf finds the first match, identical text typed earlier would move the boundary.
 */
internal fun bodyDisplayTextAfterInlineTags(
    prompt: GenerationStructuredPrompt,
    visibleText: String,
): String {
    // 先精确剥离所有渲染段，成功时 body 恰好是用户实际输入内容。
    // 这可以处理开头多个空行换行，也可以保留正文内部真实输入的空行。
    val structuredBodyBoundary = prompt.segments.firstOrNull {
        it.id == "prompt_prefix" && it.text.isNotBlank()
    }
    if (structuredBodyBoundary != null) {
        val boundaryIndex = visibleText.indexOf(structuredBodyBoundary.text)
        if (boundaryIndex >= 0) {
            return visibleText.substring(boundaryIndex)
        }
    }

    val editableSegmentBoundary = prompt.segments.firstOrNull {
        it.editable && it.text.isNotBlank()
    }
    if (editableSegmentBoundary != null) {
        val boundaryIndex = visibleText.indexOf(editableSegmentBoundary.text)
        if (boundaryIndex >= 0) {
            return visibleText.substring(boundaryIndex)
        }
    }

    // 找不到正文边界时，只剥离原始控制区范围内的文本，不删减用户正文。
    val atomicTagRange = prompt.atomicPrefixRange?.takeIf { !it.isEmpty() }
    // substringOrNull yields null instead of throwing if the stored range no longer fits the
    // display text.
    val existingTagText = atomicTagRange?.let {
        substringOrNull(prompt.displayText, it.first, it.last + 1)
    }
    return visibleText.removePrefix(existingTagText.orEmpty())
}

/**
 * True only for a one-character deletion whose first differing index lies between the end of the
 * option token and the start of the body. Example: the tokens end at index 9 and the prefix starts
 * at 11, so deleting index 10 (the separator) returns true. If there is no prefix segment, the
 * start of the editable range is the boundary.
 */
internal fun isDeletionAtSecondTagEnd(
    prompt: GenerationStructuredPrompt,
    requestedText: String,
): Boolean {
    val atomicTagRange = prompt.atomicPrefixRange ?: return false
    val secondTagEnd = atomicTagRange.last + 1
    val bodyBoundary = prompt.segments
        .firstOrNull { it.id == "prompt_prefix" }
        ?.start
        ?: prompt.editableBodyRange.first

    return secondTagEnd < bodyBoundary &&
        prompt.displayText.length == requestedText.length + 1 &&
        firstDeletedCharIndex(prompt, requestedText) in secondTagEnd until bodyBoundary
}

/**
 * Each distinct non-blank hint is removed everywhere in turn. While the hint is visible, a result
 * that is a leading fragment of the current hint is then dropped entirely. Example: with the hint
 * "ABCD", the text "AB" becomes empty.
 */
fun removeGenerationPromptHintTextRemainder(
    source: String,
    hints: List<String>,
    resolvedHintIsVisible: Boolean,
): String {
    var result = source
    hints.filter { it.isNotBlank() }.distinct().forEach { bodyHint ->
        result = result.replace(bodyHint, "")
        if (resolvedHintIsVisible) {
            result = removeLeadingGenerationPromptHintRemainder(
                source = result,
                bodyHint = bodyHint,
            )
        }
    }
    return result
}

/**
 * Two U+2060 characters mark where a tag token begins.
 */
private const val PROMPT_TAG_TOKEN_PREFIX = "\u2060\u2060"
private const val PROMPT_TAG_TOKEN_SUFFIX = ""
/**
 * Matches the marker followed by the run of the four zero-width characters that
 * promptTagZeroWidthChar produces.
 */
private val PROMPT_TAG_TOKEN_REGEX = Regex(
    "${Regex.escape(PROMPT_TAG_TOKEN_PREFIX)}" +
        "[\\u200c\\u200d\\u200e\\u200f]+" +
        "${Regex.escape(PROMPT_TAG_TOKEN_SUFFIX)}",
)

/**
 * Escapes the four characters the payload format uses as two-digit uppercase hex after '%', so a
 * field can never contain the '|' joiner. Example: '|' (code 0x7C) becomes "%7C".
 */
private fun encodePromptTagField(value: String): String {
    return buildString(capacity = value.length) {
        value.forEach { char ->
            if (char == '%' || char == '[' || char == ']' || char == '|') {
                append('%')
                append(char.code.toString(16).uppercase().padStart(2, '0'))
            } else {
                append(char)
            }
        }
    }
}

fun removePromptTagTokens(source: String): String {
    if (source.isEmpty()) return source
    return source.replace(PROMPT_TAG_TOKEN_REGEX, "")
}

/**
 * Works in body coordinates. It removes the preserved prefix only if the text really starts with
 * it, shifts the selection back by the prefix length (not below 0), strips tokens, then adds the
 * prefix back and clamps the selection. If no token was found, the original state object is
 * returned.
 */
fun sanitizePromptInputStateByRemovingPromptTags(
    state: TextInputState,
    preservedPrefix: String,
): TextInputState {
    val promptPrefix = preservedPrefix.takeIf {
        it.isNotEmpty() && state.text.startsWith(it)
    }.orEmpty()
    val body = state.text.removePrefix(promptPrefix)
    val selectionStartIndex = (state.selectionStart - promptPrefix.length).coerceAtLeast(0)
    val selectionEndIndex = (state.selectionEnd - promptPrefix.length).coerceAtLeast(0)
    val sanitizedBody = sanitizePromptTagTokensInText(
        source = body,
        selectionStartIndex = selectionStartIndex,
        selectionEndIndex = selectionEndIndex,
    )
    if (!sanitizedBody.changed) return state
    return state.copy(
        text = promptPrefix + sanitizedBody.text,
        selectionStart = (sanitizedBody.selectionStart + promptPrefix.length)
            .coerceIn(0, promptPrefix.length + sanitizedBody.text.length),
        selectionEnd = (sanitizedBody.selectionEnd + promptPrefix.length)
            .coerceIn(0, promptPrefix.length + sanitizedBody.text.length),
    )
}

/**
 * Copies the text between token matches and maps both selection ends through the same list of
 * matches.
 */
private fun sanitizePromptTagTokensInText(
    source: String,
    selectionStartIndex: Int,
    selectionEndIndex: Int,
): GenerationPromptTokenSanitizedText {
    val tokenMatches = PROMPT_TAG_TOKEN_REGEX.findAll(source).toList()
    if (tokenMatches.isEmpty()) {
        return GenerationPromptTokenSanitizedText(
            text = source,
            selectionStart = selectionStartIndex.coerceIn(0, source.length),
            selectionEnd = selectionEndIndex.coerceIn(0, source.length),
            changed = false,
        )
    }

    val result = buildString(capacity = source.length) {
        var cursor = 0
        tokenMatches.forEach { match ->
            append(source, cursor, match.range.first)
            cursor = match.range.last + 1
        }
        append(source, cursor, source.length)
    }
    return GenerationPromptTokenSanitizedText(
        text = result,
        selectionStart = adjustSelectionForRemovedPromptTagTokens(
            selectionIndex = selectionStartIndex,
            tokenMatches = tokenMatches,
        ),
        selectionEnd = adjustSelectionForRemovedPromptTagTokens(
            selectionIndex = selectionEndIndex,
            tokenMatches = tokenMatches,
        ),
        changed = true,
    )
}

/**
 * Positions at or before a token move back by the tokens removed before them. Positions inside a
 * token snap to its start. Example with tokens at [2,6) and [10,14): index 8 gives 4, and index 12
 * gives 10 - 4 = 6.
 */
private fun adjustSelectionForRemovedPromptTagTokens(
    selectionIndex: Int,
    tokenMatches: List<MatchResult>,
): Int {
    var removedLength = 0
    tokenMatches.forEach { match ->
        val tokenStart = match.range.first
        val tokenEnd = match.range.last + 1
        if (selectionIndex <= tokenStart) return selectionIndex - removedLength
        if (selectionIndex < tokenEnd) return tokenStart - removedLength
        removedLength += tokenEnd - tokenStart
    }
    return selectionIndex - removedLength
}

/**
 * Acts only while a non-blank hint is visible. A leading display prefix (or its newline-free form)
 * is replaced by the raw prefix, or kept as typed when the raw prefix is blank. The body part is
 * kept unless it is empty or exactly the hint. Without a prefix, text equal to the hint becomes
 * empty.
 */
internal fun removeUnchangedBodyHint(
    prompt: GenerationStructuredPrompt,
    requestedText: String,
): String {
    // 文本仍以展示前缀开头时，换回原始前缀，并剥离未被修改的正文提示。
    if (prompt.bodyHintVisible && prompt.bodyHint.isNotBlank()) {
        val promptPrefixLength = promptPrefixLength(requestedText, prompt.displayPromptPrefix)
        if (promptPrefixLength > 0) {
            val bodyText = requestedText.substring(promptPrefixLength)
            val preservedBodyText = promptBodyTextPreservingEditedHint(bodyText, prompt.bodyHint)
            val rawPromptPrefix = prompt.rawPromptPrefix.ifBlank { requestedText.take(promptPrefixLength) }
            return (rawPromptPrefix + preservedBodyText).trim()
        }
        return promptBodyTextPreservingEditedHint(requestedText, prompt.bodyHint).trim()
    }
    return requestedText.trim()
}

/**
 * With a blank hint, only tokens are stripped. Otherwise an empty text or the exact hint yields
 * "", and anything edited is kept with its tokens stripped.
 */
private fun promptBodyTextPreservingEditedHint(
    bodyText: String,
    bodyHint: String,
): String {
    if (bodyHint.isBlank()) return removePromptTagTokens(bodyText)

    return if (bodyText.isNotEmpty() && bodyText != bodyHint) {
        removePromptTagTokens(bodyText)
    } else {
        ""
    }
}

private fun substringOrNull(
    source: String,
    startIndex: Int,
    endExclusive: Int,
): String? {
    if (startIndex < 0 || endExclusive < startIndex || endExclusive > source.length) return null
    return source.substring(startIndex, endExclusive)
}

/**
 * Returns the first index where the texts differ. If one text is a prefix of the other, it returns
 * requestedText's length. Example: "abc" to "ab" gives 2, the index of the deleted character.
 */
private fun firstDeletedCharIndex(
    prompt: GenerationStructuredPrompt,
    requestedText: String,
): Int {
    val sharedLength = minOf(prompt.displayText.length, requestedText.length)
    for (index in 0 until sharedLength) {
        if (prompt.displayText[index] != requestedText[index]) return index
    }
    return requestedText.length
}

/**
 * Returns the length of whichever variant matched, so the caller cuts exactly the matched text.
 * Blank input or a blank prefix gives 0.
 */
private fun promptPrefixLength(
    requestedText: String,
    displayPromptPrefix: String,
): Int {
    if (requestedText.isBlank() || displayPromptPrefix.isBlank()) return 0
    if (requestedText.startsWith(displayPromptPrefix)) return displayPromptPrefix.length
    val displayPromptPrefixWithoutNewlines = displayPromptPrefix.replace("\n", "")
    return if (
        displayPromptPrefixWithoutNewlines != displayPromptPrefix &&
        requestedText.startsWith(displayPromptPrefixWithoutNewlines)
    ) {
        displayPromptPrefixWithoutNewlines.length
    } else {
        0
    }
}

/**
 * Separates typed text from the hint. Example with the hint "ABCD": "ABCDx" and "xABCD" give "x",
 * and "ABxCD" gives "x" through the in-order match. Text equal to the hint gives "". Text no
 * longer than the hint that fits none of these cases is returned unchanged.
 */
fun extractGenerationPromptBodyAreaTextFromHint(
    bodyAreaText: String,
    hint: String,
): String {
    if (hint.isBlank()) return bodyAreaText
    if (bodyAreaText.isEmpty() || bodyAreaText == hint) return ""
    if (bodyAreaText.startsWith(hint)) return bodyAreaText.removePrefix(hint)
    if (bodyAreaText.endsWith(hint)) return bodyAreaText.removeSuffix(hint)

    extractInsertedBodyFromHintMutation(
        source = bodyAreaText,
        bodyHint = hint,
    )?.let { return it }

    return bodyAreaText
}

/**
 * True when a non-empty text strictly shorter than the hint appears in order inside the hint.
 * Example with "ABCD": "AC" is true and "CA" is false. The scan is greedy: each character takes
 * the earliest match after the previous one.
 */
fun isGenerationPromptHintDeletionRemainder(
    bodyAreaText: String,
    hint: String,
): Boolean {
    if (bodyAreaText.isEmpty() || hint.isBlank() || bodyAreaText == hint) return false
    if (bodyAreaText.length >= hint.length) return false

    var hintCursor = 0
    bodyAreaText.forEach { char ->
        val matchIndex = hint.indexOf(char, startIndex = hintCursor)
        if (matchIndex < 0) return false
        hintCursor = matchIndex + 1
    }
    return true
}

/**
 * Requires the source to be longer than the hint. Each hint character is matched greedily to its
 * earliest position in order, and the unmatched characters are returned as the insertion. Example:
 * "AxBCD" with the hint "ABCD" gives "x". A typed copy of a hint character can be taken as part of
 * the hint, so "AABCD" gives the second "A".
 */
private fun extractInsertedBodyFromHintMutation(
    source: String,
    bodyHint: String,
): String? {
    if (source.length <= bodyHint.length) return null
    val matchedIndices = BooleanArray(source.length)
    var hintCursor = 0
    bodyHint.forEach { hintChar ->
        val matchIndex = source.indexOf(hintChar, startIndex = hintCursor)
        if (matchIndex < 0) return null
        matchedIndices[matchIndex] = true
        hintCursor = matchIndex + 1
    }

    val inserted = buildString(capacity = source.length - bodyHint.length) {
        source.indices.forEach { index ->
            if (!matchedIndices[index]) append(source[index])
        }
    }
    return inserted.takeIf { it.isNotEmpty() }
}

/**
 * Drops the source when it is a leading fragment of the hint, including the whole hint. Blank
 * sources are returned as they are.
 */
private fun removeLeadingGenerationPromptHintRemainder(
    source: String,
    bodyHint: String,
): String {
    if (source.isBlank() || bodyHint.isBlank()) return source
    if (bodyHint.startsWith(source)) return ""
    return source
}

/**
 * Normalizes the prompt, then removes the raw prefix, or the display prefix if the raw one does
 * not lead. If that leaves nothing, the whole normalized prompt is returned. So a prompt that
 * consists only of the prefix becomes the body.
 */
fun generationPromptBodyFromFullPrompt(
    prompt: String,
    displayPrefix: String,
    rawPrefix: String,
): String {
    val promptWithoutSoftBreaks = withoutPromptBodySoftBreaks(prompt).trim()
    val promptAfterKnownPrefix = when {
        promptStartsWithPrefix(
            prompt = promptWithoutSoftBreaks,
            prefix = rawPrefix,
        ) -> removePromptPrefixText(
            prompt = promptWithoutSoftBreaks,
            prefix = rawPrefix,
        ).trimStart()
        promptStartsWithPrefix(
            prompt = promptWithoutSoftBreaks,
            prefix = displayPrefix,
        ) -> removePromptPrefixText(
            prompt = promptWithoutSoftBreaks,
            prefix = displayPrefix,
        ).trimStart()
        else -> promptWithoutSoftBreaks
    }
    return promptAfterKnownPrefix.ifBlank { promptWithoutSoftBreaks }
}

/**
 * Same matching rule as startsWithPromptPrefix: the exact prefix or its newline-free form, never a
 * blank prefix.
 */
private fun promptStartsWithPrefix(
    prompt: String,
    prefix: String,
): Boolean {
    if (prefix.isBlank()) return false
    if (prompt.startsWith(prefix)) return true
    val prefixWithoutNewlines = prefix.replace("\n", "")
    return prefixWithoutNewlines != prefix && prompt.startsWith(prefixWithoutNewlines)
}

/**
 * Removes whichever form of the prefix matched. Otherwise the prompt is returned unchanged.
 */
private fun removePromptPrefixText(
    prompt: String,
    prefix: String,
): String {
    if (prefix.isBlank()) return prompt
    if (prompt.startsWith(prefix)) return prompt.removePrefix(prefix)
    val prefixWithoutNewlines = prefix.replace("\n", "")
    return if (prefixWithoutNewlines != prefix && prompt.startsWith(prefixWithoutNewlines)) {
        prompt.removePrefix(prefixWithoutNewlines)
    } else {
        prompt
    }
}

/**
 * posterStyleForTitle removes this same suffix again when matching titles.
 */
internal fun posterStyleOptionLabel(style: GenerationPosterStyle): String {
    return "${style.title}风格"
}

/**
 * Any id other than "poster", including null, gets the nine-grid icon.
 */
internal fun inlineSkillIconAsset(skillId: String?): String = when (skillId) {
    "poster" -> "skill_poster.png"
    else -> "skill_nine_grid.png"
}

/**
 * The payload is four '|'-joined fields: the given id, the escaped visible text, the escaped style
 * id or "none", and "1"/"0" for locked. It is encoded into zero-width characters after the marker,
 * so the token adds no visible characters of its own.
 */
internal fun promptTagToken(
    skillId: String,
    visibleText: String,
    posterStyleId: String?,
    locked: Boolean,
): String {
    val payload = listOf(
        skillId,
        encodePromptTagField(visibleText),
        encodePromptTagField(posterStyleId ?: "none"),
        if (locked) "1" else "0",
    ).joinToString("|")
    return PROMPT_TAG_TOKEN_PREFIX +
        encodePromptTagPayloadToZeroWidth(payload) +
        PROMPT_TAG_TOKEN_SUFFIX
}

/**
 * Each UTF-8 byte is masked to 0..255, because Kotlin bytes are signed, and split into four 2-bit
 * groups from high to low. That gives four characters per byte. Example: 0x7C is 01 11 11 00,
 * which maps to the values 1, 3, 3, 0.
 */
fun encodePromptTagPayloadToZeroWidth(payload: String): String {
    return buildString(capacity = payload.length * 4) {
        payload.encodeToByteArray().forEach { byteValue ->
            val intValue = byteValue.toInt() and 0xFF
            append(promptTagZeroWidthChar((intValue shr 6) and 0b11))
            append(promptTagZeroWidthChar((intValue shr 4) and 0b11))
            append(promptTagZeroWidthChar((intValue shr 2) and 0b11))
            append(promptTagZeroWidthChar(intValue and 0b11))
        }
    }
}

/**
 * The encoder masks every value to two bits, so the error branch is never reached from it.
 */
private fun promptTagZeroWidthChar(value: Int): Char {
    return when (value) {
        0 -> '\u200C'
        1 -> '\u200D'
        2 -> '\u200E'
        3 -> '\u200F'
        else -> error("Unsupported prompt tag zero-width value: $value")
    }
}

/**
 * Picks out the same two options that isPromptOptionalNineGridGenerationType recognizes by their
 * type strings. syncSource clears these in mode 0.
 */
internal fun isPromptOptionalNineGridOption(option: GenerationSkillOption): Boolean {
    return option.id == "grass_nine_grid" || option.id == "space_nine_grid"
}

/**
 * The type is trimmed before matching, so surrounding whitespace still matches.
 */
fun isPromptOptionalNineGridGenerationType(nineGridType: String): Boolean {
    return when (nineGridType.trim()) {
        "shop-nine-grid", "spatial-consistency-generator" -> true
        else -> false
    }
}

/**
 * Removes every U+200B, including any the user typed, not only the ones withPromptBodySoftBreaks
 * inserted.
 */
internal fun withoutPromptBodySoftBreaks(value: String): String {
    return value.replace("\u200B", "")
}

/**
 * Counts runs of visible ASCII characters. Any space or non-ASCII character resets the count to 0.
 * A U+200B is added after the 12th, 16th, 20th and so on character of a run, but only when the
 * next character is also visible ASCII. Example: a run of 20 letters gets breaks after the 12th
 * and 16th characters, and none after the 20th because no character follows.
 */
internal fun withPromptBodySoftBreaks(value: String): String {
    var asciiSequence = 0
    return buildString(capacity = value.length) {
        for (index in value.indices) {
            val currentChar = value[index]
            val nextChar = value.getOrNull(index + 1)
            // 可见 ASCII 字符（不含空格）
            val isAsciiCharacter = currentChar in '!'..'~'
            if (isAsciiCharacter) {
                asciiSequence += 1
            } else {
                asciiSequence = 0
            }
            append(currentChar)

            val shouldInsertSoftBreak = isAsciiCharacter &&
                asciiSequence >= 12 &&
                nextChar != null &&
                nextChar in '!'..'~' &&
                asciiSequence % 4 == 0

            if (shouldInsertSoftBreak) {
                append('\u200B')
            }
        }
    }
}
