/*
 * Holds a tag's id and title, with an optional icon asset; by default it shows no dropdown and its
 * action is NONE.
 */
package com.miravik.kuikly.shared.pages.creation

data class GenerationPromptInlineTag(
    val id: String,
    val title: String,
    val iconAsset: String? = null,
    val showsDropdown: Boolean = false,
    val action: GenerationPromptInlineTagAction = GenerationPromptInlineTagAction.NONE
)
