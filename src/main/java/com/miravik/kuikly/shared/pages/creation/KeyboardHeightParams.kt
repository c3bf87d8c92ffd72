/*
 * Groups a keyboard height with the duration and curve values that accompany it.
 */
package com.miravik.kuikly.shared.pages.creation

data class KeyboardHeightParams(
    val height: Float,
    val duration: Float,
    val curve: Int,
)
