/*
 * Sends a CreationResultAction to the matching CreateResultPage handler. The function is suspend,
 * so it must be called from a coroutine.
 */
package com.miravik.kuikly.shared.pages

import com.miravik.kuikly.shared.model.CreationResultAction

internal suspend fun CreateResultPage.handleCreationResultAction(action: CreationResultAction) {
    when (action) {
        CreationResultAction.EDIT -> handleEdit()
        CreationResultAction.CREATE_NEW -> handleCreateNew()
        CreationResultAction.MY_ASSETS -> handleMyAssets()
        CreationResultAction.REGENERATE -> handleRegenerate()
    }
}
