package com.miravik.kuikly.shared.pages.creation

/**
 * Internal to the module; the selection bounds are kept together with the text they accompany.
 */
internal data class GenerationPromptTokenSanitizedText(
    val text: String,
    val selectionStart: Int,
    val selectionEnd: Int,
    val changed: Boolean
)
