/*
 * Fetches a creation task by id and turns it into result cards for the result screen.
 * getTaskDetail calls the tasks endpoint and decodes the body with a lenient Json instance. It
 * returns null for a blank id, an unsuccessful or empty response, or any error other than
 * cancellation. buildCards and isTerminal both act on the sub-tasks when there are any, and on the
 * task itself otherwise. Each visible task's raw displayStatus goes through resolveStatus into
 * SUCCESS, GENERATING or FAILED, and private helpers derive each card's text, preview URL, size
 * and progress, falling back from sub-task to parent values.
 */
package com.miravik.kuikly.shared.repository

import com.miravik.kuikly.shared.api.ApiClient
import com.miravik.kuikly.shared.model.CreationResultCardUiModel
import com.miravik.kuikly.shared.model.CreationResultResourceInfo
import com.miravik.kuikly.shared.model.CreationResultTask
import com.miravik.kuikly.shared.model.CreationResultTaskGetApiBody
import com.miravik.kuikly.shared.model.CreationResultTaskStatus
import com.miravik.kuikly.shared.model.payloadObject
import com.miravik.kuikly.shared.model.resultIntValue
import com.miravik.kuikly.shared.utils.TaskTypeMapping
import kotlinx.serialization.json.Json
import kotlin.coroutines.cancellation.CancellationException

/**
 * 创建结果页仓库。
 */
class CreateResultRepository(private val apiClient: ApiClient) {

    /**
     * Unknown keys are ignored and nulls or bad values for fields with defaults are coerced, so
     * extra or partial fields in a response do not make decoding fail.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    suspend fun getTaskDetail(taskId: String): CreationResultTask? {
        if (taskId.isBlank()) return null

        return try {
            val response = apiClient.getAsync(
                "/api/v1/tasks/get",
                mapOf("task_id" to taskId)
            )
            // A failed call or a missing body gives null rather than an exception.
            if (!response.success || response.body == null) {
                return null
            }

            json.decodeFromString(
                CreationResultTaskGetApiBody.serializer(),
                response.body.toString()
            ).data
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the calling coroutine still stops; every other error is
            // logged and becomes null.
            throw error
        } catch (error: Throwable) {
            println("[CreateResultRepository] getTaskDetail failed: ${error.message}")
            null
        }
    }

    fun buildCards(task: CreationResultTask): List<CreationResultCardUiModel> {
        // 主任务有子任务时展示子任务，否则展示自身。
        val visibleTasks = if (task.subTasks.isNotEmpty()) {
            task.subTasks
        } else {
            listOf(task)
        }

        return visibleTasks.map { item ->
            val resource = item.resultInfo?.resource
            val status = resolveStatus(item)
            val itemPayload = item.payloadObject()
            val taskPayload = task.payloadObject()
            // A positive resource width wins, then target_width from the sub-task payload, then
            // from the parent payload, else 0; for example, a resource width of 0 and an item
            // target_width of 720 gives 720. Height follows the same chain.
            val width = resource?.width?.takeIf { it > 0 }
                ?: itemPayload?.resultIntValue("target_width")
                ?: taskPayload?.resultIntValue("target_width")
                ?: 0
            val height = resource?.height?.takeIf { it > 0 }
                ?: itemPayload?.resultIntValue("target_height")
                ?: taskPayload?.resultIntValue("target_height")
                ?: 0

            // The id, task type and sub-task type fall back to the parent's when the sub-task's id
            // is blank or its type is not positive.
            CreationResultCardUiModel(
                taskId = item.taskId.ifBlank { task.taskId },
                taskType = normalizedTaskType(item.taskType.takeIf { it > 0 } ?: task.taskType),
                subTaskType = item.subTaskType.takeIf { it > 0 } ?: task.subTaskType,
                status = status,
                title = statusTitle(item, status, normalizedTaskType(item.taskType.takeIf { it > 0 } ?: task.taskType)),
                subtitle = statusSubtitle(item, status, normalizedTaskType(item.taskType.takeIf { it > 0 } ?: task.taskType)),
                previewUrl = previewUrl(resource),
                mediaUrl = resource?.url.orEmpty(),
                coverUrl = resource?.coverUrl.orEmpty(),
                width = width,
                height = height,
                progress = progressValue(item.progress?.percentage ?: task.progress?.percentage ?: 0.0)
            )
        }
    }

    /**
     * A task is terminal once no visible task is still generating, so failed sub-tasks count as
     * finished.
     */
    fun isTerminal(task: CreationResultTask): Boolean {
        val visibleTasks = task.subTasks.ifEmpty { listOf(task) }
        return visibleTasks.all { item -> resolveStatus(item) != CreationResultTaskStatus.GENERATING }
    }

    /**
     * The number goes through its string form into TaskTypeMapping, and the input is kept when the
     * mapping gives null.
     */
    private fun normalizedTaskType(taskType: Int): Int {
        val raw = taskType.toString()
        return TaskTypeMapping.taskTypeStrToNum(raw)
            ?: taskType
    }

    /**
     * Codes 20 and 21 mean success, and 0 or 10 to 15 mean generating. Any other code, including
     * an unknown one, is treated as failed.
     */
    private fun resolveStatus(task: CreationResultTask): CreationResultTaskStatus {
        return when {
            task.displayStatus.isSuccessStatus() -> CreationResultTaskStatus.SUCCESS
            task.displayStatus.isGeneratingStatus() -> CreationResultTaskStatus.GENERATING
            else -> CreationResultTaskStatus.FAILED
        }
    }

    private fun statusTitle(
        task: CreationResultTask,
        status: CreationResultTaskStatus,
        taskType: Int
    ): String {
        return when (status) {
            CreationResultTaskStatus.SUCCESS -> if (taskType.isVideoTaskType()) "视频生成成功" else "图片生成成功"
            // A non-blank server message wins; otherwise only code 11 among the generating codes
            // reads as generating rather than queueing.
            CreationResultTaskStatus.GENERATING -> task.displayMsg.ifBlank {
                if (task.displayStatus.isQueueingStatus()) "排队中" else "生成中"
            }
            CreationResultTaskStatus.FAILED -> task.displayMsg.ifBlank { "生成失败" }
        }
    }

    private fun statusSubtitle(
        task: CreationResultTask,
        status: CreationResultTaskStatus,
        taskType: Int
    ): String {
        return when (status) {
            CreationResultTaskStatus.SUCCESS -> ""
            CreationResultTaskStatus.GENERATING -> {
                val progressValue = progressValue(task.progress?.percentage ?: 0.0)
                // The percentage shows only when not queueing and at least 1; for example, 45.7
                // gives "45%". Otherwise video tasks get a fixed estimate and other tasks stay
                // blank.
                if (!task.displayStatus.isQueueingStatus() && progressValue > 0) {
                    "$progressValue%"
                } else {
                    if (taskType.isVideoTaskType()) "预计 3 分钟" else ""
                }
            }
            CreationResultTaskStatus.FAILED -> task.errorMsg.ifBlank { "" }
        }
    }

    private fun previewUrl(resource: CreationResultResourceInfo?): String {
        // Without a resource there is no preview, so the card gets an empty string.
        if (resource == null) return ""
        // 依次回退：预览图、封面、水印图、原图。
        return resource.previewCdnUrl.ifBlank {
            resource.coverUrl.ifBlank {
                resource.watermarkedCdnUrl.ifBlank { resource.url }
            }
        }
    }

    /**
     * Values of zero or less give 0, and positive values are truncated and held within 1 to 99;
     * for example, 0.3 gives 1 and 100.0 gives 99.
     */
    private fun progressValue(value: Double): Int {
        if (value <= 0.0) return 0
        return value.toInt().coerceIn(1, 99)
    }

    private fun Int.isVideoTaskType(): Boolean {
        // 49 为视频任务类型。
        return normalizedTaskType(this) == 49
    }

    private fun Int.isGeneratingStatus(): Boolean {
        return this in listOf(0, 10, 11, 12, 13, 14, 15)
    }

    /**
     * These are the generating codes without 11.
     */
    private fun Int.isQueueingStatus(): Boolean {
        return this in listOf(0, 10, 12, 13, 14, 15)
    }

    private fun Int.isSuccessStatus(): Boolean {
        return this == 20 || this == 21
    }
}
