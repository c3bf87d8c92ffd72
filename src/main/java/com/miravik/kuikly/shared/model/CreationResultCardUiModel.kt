/*
 * Plain data for one creation result card: task identity, status, display texts, media URLs, size
 * and progress.
 */
package com.miravik.kuikly.shared.model

data class CreationResultCardUiModel(
    val taskId: String,
    val taskType: Int,
    val subTaskType: Int,
    val status: CreationResultTaskStatus,
    val title: String,
    val subtitle: String,
    val previewUrl: String,
    val mediaUrl: String,
    val coverUrl: String,
    val width: Int,
    val height: Int,
    val progress: Int,
)
