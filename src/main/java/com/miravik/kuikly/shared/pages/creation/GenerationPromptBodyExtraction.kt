package com.miravik.kuikly.shared.pages.creation

/**
 * Internal to the module; hintFullyDeleted defaults false.
 */
internal data class GenerationPromptBodyExtraction(
    val body: String,
    val promptPrefixVisible: Boolean,
    val hintFullyDeleted: Boolean = false
)
