/*
 * Pairs an audit status with a message; neither field has a default.
 */
package com.miravik.kuikly.shared.model

data class GenerationAuditResult(
    val status: GenerationAuditStatus,
    val message: String,
)
