/*
 * Handles the AI polish action by auditing the prompt text, then opening the polish popup,
 * creating a rewrite job and polling it by its ids.
 */
package com.miravik.kuikly.shared.pages.creation

import com.miravik.kuikly.shared.model.GenerationAuditStatus

internal suspend fun GenerationPageViewModel.runAiPolishClick(sessionId: Int) {
    val audit = repository.startTextAudit(promptText, currentTaskType)
    // Any status other than SUCCESS stops before the popup opens, with a fallback toast when the
    // message is blank.
    if (audit.status != GenerationAuditStatus.SUCCESS) {
        aiPolishLoading = false
        bridge.toast(audit.message.ifBlank { "文案安全审核未通过" })
        return
    }
    openAiPolishPopup()
    val rewrite = repository.createPromptRewrite(
        sourcePrompt = promptText,
        taskScene = "gen_image",
    )
    // A null rewrite leaves the opened popup in its failed state.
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
