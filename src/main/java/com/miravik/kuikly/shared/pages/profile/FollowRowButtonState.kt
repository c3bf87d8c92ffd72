/*
 * Immutable label and active flag for a row's follow button.
 */
package com.miravik.kuikly.shared.pages.profile

internal data class FollowRowButtonState(
    val text: String,
    val active: Boolean,
)
