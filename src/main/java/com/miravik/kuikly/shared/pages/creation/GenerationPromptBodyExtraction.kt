package com.miravik.kuikly.shared.pages.creation

/**
 * File-private, so only this file sees it; hintFullyDeleted defaults false.
 */
private data class GenerationPromptBodyExtraction(
    val body: String,
    val promptPrefixVisible: Boolean,
    val hintFullyDeleted: Boolean = false
)
