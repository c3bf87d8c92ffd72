package com.miravik.kuikly.shared.repository

import com.miravik.kuikly.shared.api.ApiClient
import com.miravik.kuikly.shared.model.AssetHomeProfileUiModel
import com.miravik.kuikly.shared.model.AssetUserInfoUiModel
import com.miravik.kuikly.shared.model.AssetUserStatisticUiModel
import com.miravik.kuikly.shared.model.PageInfo
import com.miravik.kuikly.shared.model.ProfileFollowListResult
import com.miravik.kuikly.shared.model.ProfileFollowUserUiModel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class AssetDomainRepository(
    private val apiClient: ApiClient,
    private val json: Json
) {

    private suspend fun requestProfileFollowList(
        query: String,
        page: Int,
        pageSize: Int,
        listErrorMessage: String,
        requestErrorMessage: String
    ): ProfileFollowListResult {
        // Pages are 1-based. Zero or negative page and size values are raised to 1 before the
        // request is built.
        val safePage = page.coerceAtLeast(1)
        val safePageSize = pageSize.coerceAtLeast(1)
        val bodyData = mapOf("page" to mapOf("num" to safePage, "size" to safePageSize))

        val response = apiClient.getAsync(
            path = query,
            bodyData = bodyData
        )
        val body = response.body
        // A transport failure still returns one empty page with zero total. The response's own
        // error message is preferred.
        if (!response.success || body == null) {
            return ProfileFollowListResult(
                emptyList(),
                PageInfo(num = safePage, size = safePageSize, total_number = 0, total_page = 1),
                response.error?.message ?: listErrorMessage,
                false
            )
        }

        // Malformed JSON or other parse exceptions become a failed result instead of propagating.
        return runCatching {
            parseProfileFollowListResult(body.toString(), safePage, safePageSize, listErrorMessage)
        }.getOrElse { throwable ->
            ProfileFollowListResult(
                emptyList(),
                PageInfo(num = safePage, size = safePageSize, total_number = 0, total_page = 1),
                throwable.message ?: requestErrorMessage,
                false
            )
        }
    }

    private fun parseProfileFollowListResult(
        payload: String,
        fallbackPage: Int,
        fallbackPageSize: Int,
        fallbackMessage: String
    ): ProfileFollowListResult {
        // A root that is not a JSON object counts as failure.
        val root = json.parseToJsonElement(payload) as? JsonObject
            ?: return ProfileFollowListResult(
                emptyList(),
                PageInfo(num = fallbackPage, size = fallbackPageSize, total_number = 0, total_page = 1),
                fallbackMessage,
                false
            )
        val data = root["data"]
        val dataObject = data as? JsonObject
        // The items may sit directly under "data" or inside a "data" object under the first of
        // these keys that holds an array. Anything else yields an empty list.
        val arrayElements = when {
            data is JsonArray -> data
            dataObject != null -> firstJsonArrayByKeys(dataObject, "list", "items", "records", "rows", "data") ?: JsonArray(emptyList())
            else -> JsonArray(emptyList())
        }
        // Non-object entries are skipped. Missing fields become empty strings, so an item without
        // any id is still kept.
        val list = arrayElements.mapNotNull { element ->
            toProfileFollowUserUiModelOrNull(element)
        }
        // Root-level page info wins over page info nested in "data". Snake_case keys are tried
        // before camelCase.
        val pageInfoElement = root["page_info"]
            ?: root["pageInfo"]
            ?: dataObject?.get("page_info")
            ?: dataObject?.get("pageInfo")
        val total = parseProfileFollowPageInfo(pageInfoElement, fallbackPage, fallbackPageSize, list.size)
        val statusCode = intByKeys(root, "code", "status", "status_code")
        val statusMessage = stringByKeys(root, "message", "msg")
        // A missing status code, 0 or 200 all count as success.
        val success = statusCode == null || statusCode == 0 || statusCode == 200
        // On failure the parsed items are dropped and a blank server message is replaced by
        // fallbackMessage. On success the message may be empty.
        return ProfileFollowListResult(
            if (success) list else emptyList(),
            total,
            if (success) statusMessage else (statusMessage.takeIf { it.isNotBlank() } ?: fallbackMessage),
            success
        )
    }

    private fun toProfileFollowUserUiModelOrNull(element: JsonElement): ProfileFollowUserUiModel? {
        val item = element as? JsonObject ?: return null
        return ProfileFollowUserUiModel(
            accountId = stringByKeys(item, "account_id", "accountId", "user_id", "userId", "id"),
            nickName = stringByKeys(item, "nick_name", "nickName", "nickname", "user_name", "userName"),
            avatar = stringByKeys(item, "avatar", "avatar_url", "avatarUrl", "head_img", "headImg"),
            followType = stringByKeys(item, "follow_type", "followType", "relation", "relation_type"),
            description = stringByKeys(item, "description", "profile", "bio", "introduction")
        )
    }

    private fun parseProfileFollowPageInfo(
        pageInfoElement: JsonElement?,
        fallbackPage: Int,
        fallbackPageSize: Int,
        fallbackTotalNumber: Int
    ): PageInfo {
        val pageInfoObject = pageInfoElement as? JsonObject
        // A missing or unparsable field falls back to the values sent in the request.
        val requestedPage = pageInfoObject?.let { intByKeys(it, "page", "num", "page_num") } ?: fallbackPage
        val requestedPageSize = pageInfoObject?.let { intByKeys(it, "page_size", "size", "pageSize") } ?: fallbackPageSize
        // The fallback total is only the count of items parsed from this page, not a server-wide
        // total.
        val totalNumber = pageInfoObject?.let { intByKeys(it, "total_number", "total", "count", "totalCount") } ?: fallbackTotalNumber
        // Without an explicit page count, derive it from the total and page size (rounded up).
        val totalPages = pageInfoObject?.let { intByKeys(it, "total_page", "total_pages", "pages", "totalPages") }
            ?: if (requestedPageSize <= 0) 1 else ((totalNumber + requestedPageSize - 1) / requestedPageSize).coerceAtLeast(1)
        // Clamped so callers always see num, size and total_page of at least 1 and a non-negative
        // total, even if the server sends 0 or negative values.
        return PageInfo(
            num = requestedPage.coerceAtLeast(1),
            size = requestedPageSize.coerceAtLeast(1),
            total_number = totalNumber.coerceAtLeast(0),
            total_page = totalPages.coerceAtLeast(1)
        )
    }

    /**
     * The first listed key whose value is an array wins. Keys holding other value types are passed
     * over.
     */
    private fun firstJsonArrayByKeys(source: JsonObject, vararg keys: String): JsonArray? {
        keys.forEach { key ->
            val value = source[key]
            if (value is JsonArray) {
                return value
            }
        }
        return null
    }

    private fun stringByKeys(source: JsonObject, vararg keys: String): String {
        keys.forEach { key ->
            val primitive = source[key] as? JsonPrimitive ?: return@forEach
            val value = contentOrNull(primitive)?.trim().orEmpty()
            if (value.isNotBlank()) {
                return value
            }
        }
        return ""
    }

    private fun intByKeys(source: JsonObject, vararg keys: String): Int? {
        keys.forEach { key ->
            val primitive = source[key] as? JsonPrimitive ?: return@forEach
            // The text must parse as an Int, so a value such as "3.5" moves on to the next key.
            val number = contentOrNull(primitive)?.trim()?.toIntOrNull()
            if (number != null) {
                return number
            }
        }
        return null
    }

    fun buildSelfHomeProfile(
        userInfo: AssetUserInfoUiModel
    ): AssetHomeProfileUiModel {
        // Builds the profile with a default statistic and makes no request.
        return buildSelfHomeProfile(userInfo, AssetUserStatisticUiModel())
    }

    suspend fun loadSelfHomeProfile(userInfo: AssetUserInfoUiModel): AssetHomeProfileUiModel {
        // A blank id skips the statistic request and uses a default statistic.
        val statistic = userInfo.userId
            .takeIf { it.isNotBlank() }
            ?.let { loadUserStatistic(it) }
            ?: AssetUserStatisticUiModel()
        return buildSelfHomeProfile(userInfo, statistic)
    }

    fun buildSelfHomeProfile(
        userInfo: AssetUserInfoUiModel,
        statistic: AssetUserStatisticUiModel
    ): AssetHomeProfileUiModel {
        val userId = userInfo.userId.ifBlank { "" }
        val nickName = userInfo.nickName
            .takeIf { it.isNotBlank() }
            ?: userId.takeLast(8).takeIf { it.isNotBlank() }?.let { "\u5999\u601d_$it" }
            ?: "\u6211\u7684\u8d44\u4ea7"
        val profile = userInfo.profile
            .ifBlank { "\u6765\u90fd\u6765\u4e86\uff0c\u770b\u770b\u6211\u7684\u4f5c\u54c1\u5427" }
        return AssetHomeProfileUiModel(
            userId = userId,
            nickName = nickName,
            avatar = userInfo.avatar,
            originalAvatar = userInfo.originalAvatar,
            background = userInfo.background,
            profile = profile,
            followType = statistic.followType,
            stats = buildHomeStats(statistic)
        )
    }

    suspend fun loadOtherHomeProfile(userId: String): AssetHomeProfileUiModel {
        // A blank id skips both requests, and defaults are used.
        val userInfo = userId.takeIf { it.isNotBlank() }?.let { loadUserProfile(it) } ?: AssetUserInfoUiModel()
        val statistic = userId.takeIf { it.isNotBlank() }?.let { loadUserStatistic(it) } ?: AssetUserStatisticUiModel()
        return buildOtherHomeProfile(
            targetUserId = userId,
            userInfo = userInfo,
            statistic = statistic
        )
    }

    fun buildOtherHomeProfile(
        targetUserId: String,
        userInfo: AssetUserInfoUiModel,
        statistic: AssetUserStatisticUiModel
    ): AssetHomeProfileUiModel {
        // The id comes from the loaded profile first, then the requested id, then a fixed default.
        val userId = userInfo.userId.ifBlank { targetUserId }.ifBlank { "200020260183" }
        val fallbackName = "\u5999\u601d_${userId.takeLast(8).ifBlank { "20260183" }}"
        val profile = userInfo.profile.ifBlank { "\u6765\u90fd\u6765\u4e86\uff0c\u770b\u770b\u6211\u7684\u4f5c\u54c1\u5427" }
        return AssetHomeProfileUiModel(
            userId = userId,
            nickName = userInfo.nickName.ifBlank { fallbackName },
            avatar = userInfo.avatar,
            originalAvatar = userInfo.originalAvatar,
            background = userInfo.background,
            profile = profile,
            followType = statistic.followType,
            stats = buildHomeStats(statistic)
        )
    }

}
