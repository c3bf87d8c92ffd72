/*
 * Audits the prompt text and keeps the status only if no newer audit was scheduled meanwhile.
 */
package com.miravik.kuikly.shared.pages.creation

internal suspend fun GenerationPageViewModel.runScheduleTextAudit(version: Int) {
    val audit = repository.startTextAudit(promptText, currentTaskType)
    if (version != textAuditVersion) return
    textAuditStatus = audit.status
}
