/*
 * Keeps the prompt text shown in the editor alongside the raw prompt it stands for, together with
 * token ranges, role-tagged segments and the current selections, and derives editor behaviour from
 * them. Selections are moved out of tokens by clampSelectionToTokenBoundary, which relies on a
 * private per-index clamp. The segments produce both the styled input spans and the inline tags
 * for the skill and option segments. The length helpers convert limits between raw and display
 * lengths, and isBodyHintNativeEcho checks whether incoming text only repeats the visible hint.
 */
package com.miravik.kuikly.shared.pages.creation

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.views.InputSpan
import com.tencent.kuikly.core.views.InputSpans
import com.tencent.kuikly.core.views.TextInputState

/**
 * The defaults describe an empty prompt with no tokens, where editableBodyRange 0..-1 is an empty
 * range.
 */
data class GenerationStructuredPrompt constructor(
    val displayText: String = "",
    val rawPrompt: String = "",
    private val tokenRanges: List<IntRange> = emptyList(),
    val atomicPrefixRange: IntRange? = null,
    private val styleTokenRange: IntRange? = null,
    val editableBodyRange: IntRange = IntRange(0, -1),
    val displayPromptPrefix: String = "",
    val rawPromptPrefix: String = "",
    val promptPrefixVisible: Boolean = false,
    val bodyHint: String = "",
    val bodyHintVisible: Boolean = false,
    val selectedSkillId: String? = null,
    val selectedNineGridOptionId: String? = null,
    val selectedPosterStyleId: String? = null,
    val targetSourceMode: Int = 0,
    val segments: List<GenerationPromptSegment> = emptyList(),
    val textInputState: TextInputState = TextInputState(""),
) {
    /**
     * If there are no tokenRanges, the state is returned untouched even when an atomic prefix is
     * set. Otherwise the same instance comes back when both ends are unchanged, and a copy is
     * returned when either end changes.
     */
    fun clampSelectionToTokenBoundary(state: TextInputState): TextInputState {
        if (tokenRanges.isEmpty()) return state
        val max = state.text.length
        // Indices are first coerced into 0..text length, so a selectionStart of 30 on a
        // 20-character text becomes 20, and the state is copied.
        val start = clampIndexToTokenBoundary(state.selectionStart.coerceIn(0, max))
        val end = clampIndexToTokenBoundary(state.selectionEnd.coerceIn(0, max))
        return if (start == state.selectionStart && end == state.selectionEnd) {
            state
        } else {
            state.copy(selectionStart = start, selectionEnd = end)
        }
    }

    // An index inside the atomic prefix snaps to its end; inside any other token it snaps to the nearer edge.
    private fun clampIndexToTokenBoundary(index: Int): Int {
        val promptRange = atomicPrefixRange
        if (promptRange != null && !promptRange.isEmpty()) {
            val tokenStart = promptRange.first
            val tokenEndExclusive = promptRange.last + 1
            // For a prefix 0..5 the exclusive end is 6. An index of 3 returns 6, while 0 and 6
            // fall through unchanged.
            if (index > tokenStart && index < tokenEndExclusive) {
                return tokenEndExclusive
            }
        }
        for (range in tokenRanges) {
            if (range.isEmpty()) continue
            val tokenStart = range.first
            val tokenEndExclusive = range.last + 1
            if (index <= tokenStart || index >= tokenEndExclusive) continue
            // Only the first range containing the index applies, and ties go to the start. For
            // token 10..13 (exclusive end 14), index 12 gives 2 <= 2 and returns 10, while index
            // 13 returns 14.
            return if (index - tokenStart <= tokenEndExclusive - index) tokenStart else tokenEndExclusive
        }
        return index
    }

    /**
     * This returns true when text equals the whole display text. It also returns true when text
     * equals the display text before the first non-blank hint segment, either alone or followed by
     * exactly the hint text.
     */
    fun isBodyHintNativeEcho(text: String): Boolean {
        if (!bodyHintVisible) return false
        if (text == displayText) return true
        val hintSegment = segments.firstOrNull { it.role == "hint" && it.text.isNotBlank() }
            ?: return false
        // With a prefix "Draw " and a hint "a cat", both "Draw " and "Draw a cat" count as echoes,
        // but "Draw a" does not.
        val prefix = displayText.substring(0, hintSegment.start)
        return text.startsWith(prefix) && text.removePrefix(prefix).let { it.isEmpty() || it == hintSegment.text }
    }

    fun inputSpans(): InputSpans {
        val spans = InputSpans()
        segments.forEach { segment ->
            val span = InputSpan()
            span.text(segment.text)
                .fontSize(15f)
                .lineHeight(generationPromptInputLineHeight())
            // Skill, option, style and separator text is drawn transparent, so it takes up space
            // without being seen. Hint text uses a fainter white than body text and unknown roles.
            when (segment.role) {
                "hint" -> span.color(Color(0x4DFFFFFF)).fontWeightNormal()
                "separator" -> span.color(Color.TRANSPARENT).fontWeightNormal()
                "skill",
                "option",
                "style", -> span.color(Color.TRANSPARENT).fontWeightMedium()
                "body" -> span.color(Color(0xCCFFFFFF)).fontWeightNormal()
                else -> span.color(Color(0xCCFFFFFF)).fontWeightNormal()
            }
            spans.addSpan(span)
        }
        return spans
    }

    /**
     * Segments are matched by id, not by role, and no tags are returned unless both the skill and
     * option segments exist.
     */
    fun inlineTags(): List<GenerationPromptInlineTag> {
        val skillSegment = segments.firstOrNull { it.id == "skill" }
        val optionSegment = segments.firstOrNull { it.id == "option" }
        if (skillSegment == null || optionSegment == null) return emptyList()
        // Only the option tag carries this action and the dropdown. Skills other than poster and
        // nine_grid get NONE.
        val action = when (selectedSkillId) {
            "poster" -> GenerationPromptInlineTagAction.OPEN_POSTER_STYLE_PICKER
            "nine_grid" -> GenerationPromptInlineTagAction.OPEN_NINE_GRID_PICKER
            else -> GenerationPromptInlineTagAction.NONE
        }
        return listOf(
            GenerationPromptInlineTag(
                id = skillSegment.id,
                title = skillSegment.text,
                iconAsset = inlineSkillIconAsset(selectedSkillId),
            ),
            GenerationPromptInlineTag(
                id = optionSegment.id,
                title = optionSegment.text,
                showsDropdown = true,
                action = action,
            ),
        )
    }

    fun promptLength(): Int = rawPrompt.length

    /**
     * With a display length of 20 and a raw length of 12, a limit of 50 becomes 58. When the
     * display text is shorter than the raw text, the limit is never reduced.
     */
    fun displayLengthLimitForPromptLength(relativePromptLimit: Int): Int =
        relativePromptLimit + (displayText.length - rawPrompt.length).coerceAtLeast(0)

    /**
     * Only body and hint text counts, so a prompt made only of tokens reports false.
     */
    fun hasClearableText(): Boolean =
        segments.any { it.text.isNotBlank() && (it.role == "body" || it.role == "hint") }
}
