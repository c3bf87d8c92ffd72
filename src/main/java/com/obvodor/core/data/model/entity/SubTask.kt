/*
 * Holds one sub-task's status, error fields, string timestamps, Progress and ResultInfo.
 */
package com.obvodor.core.data.model.entity

/**
 * No property has a default, so every one must be supplied.
 */
data class SubTask(
    val display_status: String,
    val display_msg: String,
    val created_time: String,
    val error_code: String,
    val error_msg: String,
    val last_mod_time: String,
    val progress: Progress,
    val result_info: ResultInfo,
    val status: String,
    val sub_task_type: String,
    val task_id: String,
    val task_title: String,
    val task_type: String
)
