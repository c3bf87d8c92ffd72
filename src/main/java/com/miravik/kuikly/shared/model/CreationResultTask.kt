package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * 任务详情 / 子任务。
 */
@Serializable
data class CreationResultTask(
    @SerialName("task_id") val taskId: String = "",
    @SerialName("task_title") val taskTitle: String = "",
    @SerialName("task_type") val taskType: Int = 0,
    @SerialName("sub_task_type") val subTaskType: Int = 0,
    val status: Int = 0,
    @SerialName("display_status") val displayStatus: Int = 0,
    @SerialName("display_msg") val displayMsg: String = "",
    @SerialName("error_code") val errorCode: String = "",
    @SerialName("error_msg") val errorMsg: String = "",
    @SerialName("created_time") val createdTime: String = "",
    @SerialName("last_mod_time") val lastModTime: String = "",
    val progress: AssetTaskProgress? = null,
    @SerialName("sub_tasks") val subTasks: List<CreationResultTask> = emptyList(),
    @SerialName("payload_info") val payloadInfo: JsonElement? = null,
    @SerialName("result_info") val resultInfo: CreationResultResultInfo? = null,
)
