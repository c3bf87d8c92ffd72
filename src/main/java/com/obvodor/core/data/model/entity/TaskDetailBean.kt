/*
 * Holds a task's status, error fields, Progress, Extra and optional SubTask list.
 */
package com.obvodor.core.data.model.entity

/**
 * Only payload_info and sub_tasks default to null; every other property must be given.
 */
data class TaskDetailBean(
    val created_time: String,
    val error_code: String,
    val error_msg: String,
    val last_mod_time: String,
    val payload_info: PayloadInfo? = null,
    val progress: Progress,
    val status: String,
    val display_status: String,
    val display_msg: String,
    val sub_task_type: String,
    val sub_tasks: List<SubTask>? = null,
    val task_id: String,
    val task_title: String,
    val task_type: String,
    val extra: Extra
)
