/*
 * Sealed outcome of creating a redraw task: either the task's details with its target size, or a
 * failure message.
 */
package com.miravik.kuikly.shared.pages.redraw

sealed class RedrawCreateTaskResult {
    data class Success(
        val taskId: String,
        val taskType: Int,
        val generationParamsJson: String,
        val targetWidth: Int,
        val targetHeight: Int,
    ) : RedrawCreateTaskResult()

    /**
     * The error code stays null when none is supplied.
     */
    data class Failure(val message: String, val errorCode: Int? = null) : RedrawCreateTaskResult()
}
