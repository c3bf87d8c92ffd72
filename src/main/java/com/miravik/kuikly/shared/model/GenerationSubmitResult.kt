/*
 * Outcome of a submission; its defaults give an unsuccessful result with no task id or error code.
 */
package com.miravik.kuikly.shared.model

data class GenerationSubmitResult(
    val success: Boolean = false,
    val taskId: String = "",
    val message: String = "",
    val errorCode: Int? = null,
)
