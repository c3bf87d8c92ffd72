/*
 * Groups an option's title, description and thumbnail with a display prompt prefix, a raw prompt
 * prefix and a hint; only targetSourceMode is nullable, and no field has a default.
 */
package com.miravik.kuikly.shared.pages.creation

data class GenerationSkillOption(
    val id: String,
    val title: String,
    val description: String,
    val thumbnailAsset: String,
    val targetSourceMode: Int?,
    val nineGridType: String,
    val displayPromptPrefix: String,
    val rawPromptPrefix: String,
    val promptHint: String
)
