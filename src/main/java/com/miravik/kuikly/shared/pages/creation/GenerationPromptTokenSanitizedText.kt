package com.miravik.kuikly.shared.pages.creation

/**
 * File-private; the selection bounds are kept together with the text they accompany.
 */
private data class GenerationPromptTokenSanitizedText(
    val text: String,
    val selectionStart: Int,
    val selectionEnd: Int,
    val changed: Boolean
)
