/*
 * Polls a prompt rewrite run and shows its first option. Attempts start at 0, so an empty result
 * on the 20th poll (attempt 19) marks the polish as failed. In both outcomes, incrementing
 * polishPanelRenderKey and animating the panel height redraw the panel.
 */
package com.miravik.kuikly.shared.pages.creation

internal suspend fun GenerationPageViewModel.runStartPolishPoll(
    sessionId: Int,
    workflowId: String,
    runId: String,
    attempt: Int,
) {
    val options = repository.pollPromptRewrite(
        workflowId = workflowId,
        runId = runId,
    )
    // A result from an older polish session is dropped, so it cannot overwrite a newer one.
    if (sessionId != polishSessionId) return
    if (!options.isNullOrEmpty()) {
        aiPolishLoading = false
        aiPolishResultTitle = options.first().title
        aiPolishResultPrompt = options.first().prompt
        polishPanelRenderKey += 1
        (pager as? GenerationPage)?.animatePolishPanelHeight()
        return
    }
    if (attempt >= 19) {
        aiPolishLoading = false
        aiPolishFailed = true
        polishPanelRenderKey += 1
        (pager as? GenerationPage)?.animatePolishPanelHeight()
        return
    }
    startPolishPoll(
        sessionId = sessionId,
        workflowId = workflowId,
        runId = runId,
        attempt = attempt + 1,
    )
}
