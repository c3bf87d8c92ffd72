/*
 * Derives a client UI state and a short Chinese label from a TaskStatus by comparing its numeric
 * value against the constants' values. JvmName fixes the Java class that holds these extension
 * properties as TaskStatusKt.
 */
@file:JvmName("TaskStatusKt")

package com.obvodor.core.data.model.enums

/**
 * Collapses every status into one of three TaskUiState values. Codes not matched by any branch
 * fall through to else and become FAIL.
 */
val TaskStatus.uiState: TaskUiState
    get() = when (value) {
        // UNKNOWN is treated as still pending rather than failed, so a code fromValue could not
        // resolve shows as in progress.
        TaskStatus.TASK_STATUS_UNKNOWN.value -> TaskUiState.PENDING
        TaskStatus.TASK_STATUS_SUCCESS.value,
        TaskStatus.TASK_STATUS_PART_SUCCESS.value -> TaskUiState.SUCCESS

        TaskStatus.TASK_STATUS_WAITING.value,
        TaskStatus.TASK_STATUS_PROCESSING.value,
        TaskStatus.TASK_STATUS_RETRYING.value,
        TaskStatus.TASK_STATUS_WAITING_OVER_LIMIT.value,
        TaskStatus.TASK_STATUS_WAITING_QUEUE.value -> TaskUiState.PENDING

        TaskStatus.TASK_STATUS_FAIL.value,
        TaskStatus.TASK_STATUS_USER_AUDIT_FAIL.value,
        TaskStatus.TASK_STATUS_USER_AUDIT_CALL_FAIL.value,
        TaskStatus.TASK_STATUS_GENERATE_FAIL.value,
        TaskStatus.TASK_STATUS_GENERATE_AUDIT_FAIL.value,
        TaskStatus.TASK_STATUS_GENERATE_AUDIT_CALL_FAIL.value -> TaskUiState.FAIL

        else -> TaskUiState.FAIL
    }

/**
 * The label follows its own grouping, independent of uiState. UNKNOWN shares the queued text, and
 * only PROCESSING gets the generating text.
 */
val TaskStatus.uiText: String
    get() = when (value) {
        TaskStatus.TASK_STATUS_WAITING.value,
        TaskStatus.TASK_STATUS_RETRYING.value,
        TaskStatus.TASK_STATUS_WAITING_OVER_LIMIT.value,
        TaskStatus.TASK_STATUS_WAITING_QUEUE.value,
        TaskStatus.TASK_STATUS_UNKNOWN.value -> "排队中"

        TaskStatus.TASK_STATUS_PROCESSING.value -> "生成中"

        TaskStatus.TASK_STATUS_FAIL.value,
        TaskStatus.TASK_STATUS_GENERATE_FAIL.value,
        TaskStatus.TASK_STATUS_GENERATE_AUDIT_FAIL.value,
        TaskStatus.TASK_STATUS_GENERATE_AUDIT_CALL_FAIL.value -> "生成失败"

        // User-audit failures get a distinct audit text, while generation-side failures share the
        // generation-failed text. Codes not listed fall to the generic failure text.
        TaskStatus.TASK_STATUS_USER_AUDIT_FAIL.value,
        TaskStatus.TASK_STATUS_USER_AUDIT_CALL_FAIL.value -> "审核失败"

        else -> "失败"
    }
