package com.miravik.kuikly.shared.pages.creation

import com.miravik.kuikly.shared.model.GenerationPosterStyle
import com.tencent.kuikly.core.views.TextInputState

internal val DEFAULT_POSTER_STYLE = GenerationPosterStyle(
    id = "default",
    title = "智能推荐",
    reviewCoverUrl = "https://assets.example/posters/auto-recommend.png",
)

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
    // The range is inclusive, hence +1. Out-of-bounds ranges yield null and nothing is stripped.
    val existingTagText = atomicTagRange?.let {
        substringOrNull(prompt.displayText, it.first, it.last + 1)
    }
    return visibleText.removePrefix(existingTagText.orEmpty())
}

/**
 * True only when exactly one character was removed and the first difference falls between the end
 * of the atomic tag and the body start.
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

fun removeGenerationPromptHintTextRemainder(
    source: String,
    hints: List<String>,
    resolvedHintIsVisible: Boolean,
): String {
    var result = source
    // Blank and repeated hints are skipped. Each hint is removed everywhere in the text.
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

private const val PROMPT_TAG_TOKEN_PREFIX = "\u2060\u2060"
private const val PROMPT_TAG_TOKEN_SUFFIX = ""
/**
 * A tag token is the two U+2060 marks, then one or more of the four zero-width characters, then
 * the suffix. Removing it must leave the user's visible text untouched.
 */
private val PROMPT_TAG_TOKEN_REGEX = Regex(
    "${Regex.escape(PROMPT_TAG_TOKEN_PREFIX)}" +
        "[\\u200c\\u200d\\u200e\\u200f]+" +
        "${Regex.escape(PROMPT_TAG_TOKEN_SUFFIX)}",
)

/**
 * Escapes the separator, the brackets and '%' itself as two uppercase hex digits, so '|' (0x7C)
 * becomes "%7C" and a field can never split the payload.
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

fun sanitizePromptInputStateByRemovingPromptTags(
    state: TextInputState,
    preservedPrefix: String,
): TextInputState {
    val promptPrefix = preservedPrefix.takeIf {
        it.isNotEmpty() && state.text.startsWith(it)
    }.orEmpty()
    val body = state.text.removePrefix(promptPrefix)
    // Moves the selection into body coordinates. Clamping at 0 sends a caret inside the kept
    // prefix to the start of the body.
    val selectionStartIndex = (state.selectionStart - promptPrefix.length).coerceAtLeast(0)
    val selectionEndIndex = (state.selectionEnd - promptPrefix.length).coerceAtLeast(0)
    val sanitizedBody = sanitizePromptTagTokensInText(
        source = body,
        selectionStartIndex = selectionStartIndex,
        selectionEndIndex = selectionEndIndex,
    )
    // Returns the same state object when no token was found, so callers can compare by identity.
    if (!sanitizedBody.changed) return state
    return state.copy(
        text = promptPrefix + sanitizedBody.text,
        selectionStart = (sanitizedBody.selectionStart + promptPrefix.length)
            .coerceIn(0, promptPrefix.length + sanitizedBody.text.length),
        selectionEnd = (sanitizedBody.selectionEnd + promptPrefix.length)
            .coerceIn(0, promptPrefix.length + sanitizedBody.text.length),
    )
}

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
 * Relies on the matches being ascending and non-overlapping, which findAll gives. A caret inside a
 * token snaps to the token's start. For example, with one token at 5 until 9, index 7 maps to 5
 * and index 12 maps to 8.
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

internal fun removeUnchangedBodyHint(
    prompt: GenerationStructuredPrompt,
    requestedText: String,
): String {
    // 文本仍以展示前缀开头时，换回原始前缀，并剥离未被修改的正文提示。
    if (prompt.bodyHintVisible && prompt.bodyHint.isNotBlank()) {
        // Also accepts the display prefix with its newlines removed. It then returns that shorter
        // length so that substring uses offsets that exist in the text.
        val promptPrefixLength = promptPrefixLength(requestedText, prompt.displayPromptPrefix)
        if (promptPrefixLength > 0) {
            val bodyText = requestedText.substring(promptPrefixLength)
            val preservedBodyText = promptBodyTextPreservingEditedHint(bodyText, prompt.bodyHint)
            // Falls back to the display text actually matched when no raw prefix is set.
            val rawPromptPrefix = prompt.rawPromptPrefix.ifBlank { requestedText.take(promptPrefixLength) }
            return (rawPromptPrefix + preservedBodyText).trim()
        }
        return promptBodyTextPreservingEditedHint(requestedText, prompt.bodyHint).trim()
    }
    return requestedText.trim()
}

private fun promptBodyTextPreservingEditedHint(
    bodyText: String,
    bodyHint: String,
): String {
    if (bodyHint.isBlank()) return removePromptTagTokens(bodyText)

    // An empty body, or one identical to the hint, becomes "".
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

private fun firstDeletedCharIndex(
    prompt: GenerationStructuredPrompt,
    requestedText: String,
): Int {
    val sharedLength = minOf(prompt.displayText.length, requestedText.length)
    for (index in 0 until sharedLength) {
        if (prompt.displayText[index] != requestedText[index]) return index
    }
    // If all shared characters match, the removed character was the last one.
    return requestedText.length
}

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

fun extractGenerationPromptBodyAreaTextFromHint(
    bodyAreaText: String,
    hint: String,
): String {
    // Checks run from most to least exact: the whole hint, then hint as prefix, then as suffix,
    // then as a subsequence. If none apply, the text is returned unchanged.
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

fun isGenerationPromptHintDeletionRemainder(
    bodyAreaText: String,
    hint: String,
): Boolean {
    // True only when the text is a strictly shorter subsequence of the hint, i.e. characters were
    // deleted from it. For example, "ace" against "abcde" is true.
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
 * Matches the hint greedily as a subsequence, taking the leftmost character each time. The
 * unmatched characters are the inserted text. For example, hint "abc" in "aXbc" gives "X". An
 * inserted character that equals a hint character may be counted as part of the hint instead.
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

private fun removeLeadingGenerationPromptHintRemainder(
    source: String,
    bodyHint: String,
): String {
    if (source.isBlank() || bodyHint.isBlank()) return source
    // A leftover that is a prefix of the hint, such as "ab" for hint "abc", counts as hint
    // residue.
    if (bodyHint.startsWith(source)) return ""
    return source
}

fun generationPromptBodyFromFullPrompt(
    prompt: String,
    displayPrefix: String,
    rawPrefix: String,
): String {
    // The raw prefix is tried before the display prefix. If stripping leaves only blanks, the
    // whole prompt is returned rather than an empty body.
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
 * Must accept exactly the forms removePromptPrefixText strips, or a match would leave the prefix
 * in place.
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

internal fun posterStyleOptionLabel(style: GenerationPosterStyle): String {
    return "${style.title}风格"
}

/**
 * Every id other than "poster" gets the nine-grid icon.
 */
internal fun inlineSkillIconAsset(skillId: String): String = when (skillId) {
    "poster" -> "skill_poster.png"
    else -> "skill_nine_grid.png"
}

internal fun promptTagToken(
    skillId: String,
    visibleText: String,
    posterStyleId: String?,
    locked: Boolean,
): String {
    // A null style is written as "none" and the lock flag as "1" or "0", so the payload always has
    // four '|'-separated fields.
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
 * Each UTF-8 byte becomes four characters of two bits each, most significant first. For example,
 * byte 0x41 (01 00 00 01) becomes U+200D U+200C U+200C U+200D. Multibyte characters need more than
 * the capacity guess, and the builder grows to fit.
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
 * Callers mask to two bits, so only 0 to 3 reach here.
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

internal fun isPromptOptionalNineGridOption(option: GenerationSkillOption): Boolean {
    return option.id == "grass_nine_grid" || option.id == "space_nine_grid"
}

fun isPromptOptionalNineGridGenerationType(nineGridType: String): Boolean {
    return when (nineGridType.trim()) {
        "shop-nine-grid", "spatial-consistency-generator" -> true
        else -> false
    }
}

/**
 * Removes every U+200B, including any the user typed, not only those inserted by
 * withPromptBodySoftBreaks.
 */
internal fun withoutPromptBodySoftBreaks(value: String): String {
    return value.replace("\u200B", "")
}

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

            // Inserts U+200B after every fourth character of a visible ASCII run once the run
            // reaches 12, and only if the run continues. For example, 20 letters get breaks after
            // the 12th and 16th characters, but not after the 20th.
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
