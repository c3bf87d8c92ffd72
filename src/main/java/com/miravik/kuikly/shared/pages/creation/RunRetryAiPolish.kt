/*
 * Retries the polish with the same rewrite request as runAiPolishClick, but without the text audit
 * and without opening the popup.
 */
package com.miravik.kuikly.shared.pages.creation

internal suspend fun GenerationPageViewModel.runRetryAiPolish(sessionId: Int) {
    val rewrite = repository.createPromptRewrite(
        sourcePrompt = promptText,
        taskScene = "gen_image",
    )
    if (rewrite == null) {
        aiPolishLoading = false
        aiPolishFailed = true
        return
    }
    startPolishPoll(
        sessionId = sessionId,
        workflowId = rewrite.workflowId,
        runId = rewrite.runId,
    )
}
