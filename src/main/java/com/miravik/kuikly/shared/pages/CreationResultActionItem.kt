/*
 * Holds one action button's data: the action it triggers, its label and its icon asset.
 */
package com.miravik.kuikly.shared.pages

import com.miravik.kuikly.shared.model.CreationResultAction

internal data class CreationResultActionItem(
    val action: CreationResultAction,
    val title: String,
    val iconAsset: String
)
