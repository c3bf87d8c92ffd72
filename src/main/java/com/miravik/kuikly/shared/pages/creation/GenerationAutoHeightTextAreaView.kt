package com.miravik.kuikly.shared.pages.creation

/**
 * Top-level and public, so other files can refer to the same owner key.
 */
const val GENERATION_PROMPT_OUTER_SCROLL_OWNER = "promptOuterScrollOwner"

private const val MAX_PENDING_TEXT_INPUT_ECHOES = 6
