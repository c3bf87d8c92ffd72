package com.miravik.kuikly.shared.repository

import com.miravik.kuikly.shared.api.ApiClient
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.miravik.kuikly.shared.model.AssetSourceItem
import com.miravik.kuikly.shared.model.AssetSourcePageBody
import com.miravik.kuikly.shared.model.AssetTabPageResult
import com.miravik.kuikly.shared.model.PageInfo
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

class AssetDomainRepository(
    private val apiClient: ApiClient,
    private val json: Json,
) {
    private companion object {
        // createdTime examples:
        // - 2026-03-10 16:26:57 +0800
        // - 2026-03-10T16:26:57+08:00
        // - 2026-03-10 16:26:57
        private val CREATED_TIME_REGEX = Regex(
            pattern = """^(\d{4})-(\d{2})-(\d{2})[ T](\d{2}):(\d{2}):(\d{2})(?:\s+([+-]\d{4}))?"""
        )
    }

    enum class AssetType(val value: Int) {
        ASSET_TYPE_UNKNOWN(0),
        ASSET_TYPE_TEXT(1),
        ASSET_TYPE_IMAGE(2),
        ASSET_TYPE_VIDEO(3),
        ASSET_TYPE_AUDIO(4);
    }

    enum class ChannelType(val value: Int) {
        CHANNEL_TYPE_PLATFORM(0),
        CHANNEL_TYPE_API(1),
        CHANNEL_TYPE_APP(2),
        CHANNEL_TYPE_CREATIVE_PLUS(3);
    }

    private fun mergeDisplayFallbackFrom(
        item: AssetItemUiModel,
        fallback: AssetItemUiModel,
    ): AssetItemUiModel {
        // A blank string, a progress, width or height of 0 or less, or a null field counts as
        // missing and takes the fallback's value. isShare has no empty state and always comes from
        // item.
        return item.copy(
            title = item.title.ifBlank { fallback.title },
            type = item.type.ifBlank { fallback.type },
            thumbnailUrl = item.thumbnailUrl.ifBlank { fallback.thumbnailUrl },
            mediaUrl = item.mediaUrl.ifBlank { fallback.mediaUrl },
            progress = item.progress.takeIf { it > 0 } ?: fallback.progress,
            statusText = item.statusText.ifBlank { fallback.statusText },
            taskId = item.taskId.ifBlank { fallback.taskId },
            subTaskId = item.subTaskId?.takeIf { it.isNotBlank() } ?: fallback.subTaskId,
            assetId = item.assetId?.takeIf { it.isNotBlank() } ?: fallback.assetId,
            accountId = item.accountId.ifBlank { fallback.accountId },
            taskType = item.taskType.ifBlank { fallback.taskType },
            subTaskType = item.subTaskType.ifBlank { fallback.subTaskType },
            createdTime = item.createdTime.ifBlank { fallback.createdTime },
            width = item.width.takeIf { it > 0 } ?: fallback.width,
            height = item.height.takeIf { it > 0 } ?: fallback.height,
            prompt = item.prompt.ifBlank { fallback.prompt },
            referImageUrl = item.referImageUrl.ifBlank { fallback.referImageUrl },
            payloadJson = item.payloadJson.ifBlank { fallback.payloadJson },
            brief = item.brief.ifBlank { fallback.brief },
            isShare = item.isShare,
            nineGridRelation = item.nineGridRelation ?: fallback.nineGridRelation,
        )
    }

    private suspend fun requestAssetPage(
        url: String,
        params: Map<String, Any?>,
        keepSourceOrder: Boolean,
        page: Int,
        pageSize: Int,
        requestFailMessage: String,
        decodeFailPrefix: String,
    ): AssetTabPageResult {
        val response = apiClient.getAsync(url, params)
        // Three outcomes give a result: a decoded body, a decode failure, or a failed request.
        // Only a decoded body with code 0 reports success.
        if (response.success && response.body != null) {
            return try {
                // 开放接口的 body 是顶层结构对象（包含 code/data/page_info），结构体直解码。
                val payloadJson = response.body.toString()
                val payload = json.decodeFromString(AssetSourcePageBody.serializer(), payloadJson)
                // When keepSourceOrder is true, the server order is kept and sortTasks is skipped,
                // for both source and items.
                val source = if (keepSourceOrder) payload.data else sortTasks(payload.data)
                AssetTabPageResult(
                    source = source,
                    items = mapTasksToListItems(source, keepSourceOrder),
                    pageInfo = payload.pageInfo ?: PageInfo(page, pageSize, 0, 0),
                    message = payload.message,
                    success = payload.code == 0,
                )
            } catch (throwable: Throwable) {
                AssetTabPageResult(
                    source = emptyList(),
                    items = emptyList(),
                    pageInfo = PageInfo(page, pageSize, 0, 0),
                    message = throwable.message ?: decodeFailPrefix,
                    success = false,
                )
            }
        }
        return AssetTabPageResult(
            source = emptyList(),
            items = emptyList(),
            pageInfo = PageInfo(page, pageSize, 0, 0),
            message = response.error?.message ?: requestFailMessage,
            success = false,
        )
    }

    private suspend fun requestTaskPage(
        params: Map<String, Any?>,
        keepSourceOrder: Boolean = false,
        page: Int,
        pageSize: Int,
        requestFailMessage: String,
        decodeFailPrefix: String,
    ): AssetTabPageResult {
        // tasks.list 走 GET + query，response.body 是顶层结构对象（code/data/page_info）。
        val response = apiClient.getAsync("/api/v1/tasks/list", params)
        if (response.success && response.body != null) {
            return try {
                val payloadJson = response.body.toString()
                val payload = json.decodeFromString(AssetSourcePageBody.serializer(), payloadJson)
                val ordered = if (keepSourceOrder) payload.data else sortTasks(payload.data)

                AssetTabPageResult(
                    source = ordered,
                    items = mapTasksToListItems(ordered, keepSourceOrder),
                    pageInfo = payload.pageInfo ?: PageInfo(page, pageSize, 0, 0),
                    message = payload.message,
                    success = payload.code == 0,
                )
            } catch (throwable: Throwable) {
                AssetTabPageResult(
                    source = emptyList(),
                    items = emptyList(),
                    pageInfo = PageInfo(page, pageSize, 0, 0),
                    message = throwable.message ?: decodeFailPrefix,
                    success = false,
                )
            }
        }
        return AssetTabPageResult(
            source = emptyList(),
            items = emptyList(),
            pageInfo = PageInfo(page, pageSize, 0, 0),
            message = response.error?.message ?: requestFailMessage,
            success = false,
        )
    }

    /**
     * The entry keeps the original list position next to the parsed time.
     */
    private data class CreatedTimeSortEntry constructor(
        val value: Any?,
        val createdTimeMs: Long,
        val sourceIndex: Int,
    )

    private fun parseCreatedTimeToMs(createdTime: String): Long {
        /**
         * A blank or unparseable value maps to 0, so it sorts as the earliest possible time rather
         * than failing.
         */
        if (createdTime.isBlank()) return 0L
        // 按每个时间戳自带的偏移量换算绝对时刻，手写解析，不依赖平台时间 API。
        val match = CREATED_TIME_REGEX.find(createdTime) ?: return 0L
        val groups = match.groupValues
        val year = groups[1].toIntOrNull() ?: return 0L
        val month = groups[2].toIntOrNull() ?: return 0L
        val day = groups[3].toIntOrNull() ?: return 0L
        val hour = groups[4].toIntOrNull() ?: return 0L
        val minute = groups[5].toIntOrNull() ?: return 0L
        val second = groups[6].toIntOrNull() ?: return 0L
        /**
         * An optional group that did not match yields an empty string here, which leads to the
         * no-offset path.
         */
        val offsetRaw = groups.getOrNull(7).orEmpty() // 例如 +0800 / -0730

        // local timestamp (no time zone correction yet)
        val daysSinceEpoch = daysFromCivil(year, month, day)
        /**
         * The Long literals keep the arithmetic in Long, so the seconds count cannot overflow Int.
         */
        val localEpochSeconds =
            daysSinceEpoch * 86_400L +
                (hour * 3_600L + minute * 60L + second)

        /**
         * Without an offset the wall-clock time is taken as if it were UTC, so such values and
         * offset-bearing ones are not on the same clock.
         */
        if (offsetRaw.isBlank()) return localEpochSeconds * 1000L

        /**
         * The offset is read as sign, two hour digits, then the last two digits as minutes. For
         * "-0730" that is -(7 * 3,600 + 30 * 60) = -27,000 seconds.
         */
        val sign = if (offsetRaw.startsWith("-")) -1 else 1
        val offsetHours = offsetRaw.drop(1).take(2).toIntOrNull() ?: 0
        val offsetMinutes = offsetRaw.takeLast(2).toIntOrNull() ?: 0
        val offsetSeconds = sign * (offsetHours * 3_600L + offsetMinutes * 60L)

        // Correct: localTime = utcTime + offset  => utcTime = localTime - offset
        val epochSeconds = localEpochSeconds - offsetSeconds
        return epochSeconds * 1000L
    }

    private fun daysFromCivil(year: Int, month: Int, day: Int): Long {
        // Howard Hinnant 的 civil days 算法（公历）：将 y-m-d 转为从 0000-03-01 起的天数。
        // 这里再减去到 1970-01-01 的固定天数基准，得到 Unix epoch 天数。
        val y = year - if (month <= 2) 1 else 0
        // Floor division, so negative years still land in the right 400-year era.
        val era = if (y >= 0) y / 400 else (y - 399) / 400
        val yoe = y - era * 400
        // The month index runs from March = 0. For month 3, day 1 this gives doy 0, and for month
        // 1 it gives (153 * 10 + 2) / 5 = 306.
        val doy = (153 * (month + if (month > 2) -3 else 9) + 2) / 5 + day - 1
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        val days = era.toLong() * 146097L + doe.toLong() - 719_468L
        return days
    }

    private fun JsonPrimitive.contentOrNull(): String? {
        val value = content
        // A content of the literal text "null" is treated the same as a blank one.
        return value.takeIf { it.isNotBlank() && it != "null" }
    }

    private fun logRawAssetUrls(index: Int, task: AssetSourceItem) {}

}
