/*
 * Holds a text piece with its start and exclusive end offsets and a role; editable and
 * atomicPrefix default to false.
 */
package com.miravik.kuikly.shared.pages.creation

data class GenerationPromptSegment(
    val id: String,
    val text: String,
    val start: Int,
    val endExclusive: Int,
    val role: String,
    val editable: Boolean = false,
    val atomicPrefix: Boolean = false
)
