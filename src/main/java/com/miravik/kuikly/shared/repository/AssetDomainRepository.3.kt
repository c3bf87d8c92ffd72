package com.miravik.kuikly.shared.repository

import com.miravik.kuikly.shared.api.ApiClient
import com.miravik.kuikly.shared.model.AssetFollowResponse
import com.miravik.kuikly.shared.model.AssetHomeMediaTab
import com.miravik.kuikly.shared.model.AssetHomeStatUiModel
import com.miravik.kuikly.shared.model.AssetHomeTopTab
import com.miravik.kuikly.shared.model.AssetTabPageResult
import com.miravik.kuikly.shared.model.AssetUserInfoUiModel
import com.miravik.kuikly.shared.model.AssetUserProfileBody
import com.miravik.kuikly.shared.model.AssetUserProfileData
import com.miravik.kuikly.shared.model.AssetUserStatisticBody
import com.miravik.kuikly.shared.model.AssetUserStatisticData
import com.miravik.kuikly.shared.model.AssetUserStatisticUiModel
import com.miravik.kuikly.shared.model.PageInfo
import com.miravik.kuikly.shared.model.RankingPageInfo
import com.miravik.kuikly.shared.model.normalizeAssetFollowType
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlinx.serialization.json.Json

/**
 * Wraps ApiClient calls for user and asset data. Failed status, null body, non-zero code and
 * decode errors all map to default or fallback models instead of exceptions.
 */
class AssetDomainRepository(
    private val apiClient: ApiClient,
    private val json: Json,
) {
    private companion object {
        private const val ASSET_GRID_PAGE_SIZE = 20

        private const val USER_STATISTIC_PATH = "/api/v1/user/statistic/get"
        private const val USER_PROFILE_PATH = "/api/v1/user/profile/get"
        private const val USER_FOLLOWING_LIST_PATH = "/api/v1/user/following/list"
        private const val USER_FANS_LIST_PATH = "/api/v1/user/fans/list"

        private const val FOLLOW_CREATE_PATH = "/api/v1/user/follow/create"
        private const val FOLLOW_DELETE_PATH = "/api/v1/user/follow/delete"

        private const val ASSET_SHARE_LIST_PATH = "/api/v1/assets/share/list"
        private const val ASSET_LIKE_LIST_PATH = "/api/v1/assets/like/list"
    }

    private fun toAssetPageInfo(
        page: RankingPageInfo,
        fallbackPage: Int,
        fallbackSize: Int,
    ): PageInfo {
        // A zero or negative page index or size from the server falls back to the caller's value.
        // For example, pageIndex 0 with fallbackPage 3 gives page 3. Negative totals are clamped
        // to 0.
        val resolvedPage = page.pageIndex.takeIf { it > 0 } ?: fallbackPage
        val resolvedSize = page.pageSize.takeIf { it > 0 } ?: fallbackSize
        return PageInfo(
            page = resolvedPage,
            size = resolvedSize,
            totalElements = page.totalNumber.coerceAtLeast(0),
            totalPages = page.totalPage.coerceAtLeast(0),
        )
    }

    private fun emptyTabPageResult(page: Int, pageSize: Int): AssetTabPageResult {
        return AssetTabPageResult(
            taskStates = emptyList(),
            posts = emptyList(),
            pageInfo = PageInfo(page = page.coerceAtLeast(1), size = pageSize, totalElements = 0, totalPages = 1),
            nextCursor = "",
            isLast = true,
        )
    }

    /**
     * Three stats in fixed order: following, fans, then liked count.
     */
    private fun buildHomeStats(model: AssetUserStatisticUiModel): List<AssetHomeStatUiModel> {
        return listOf(
            AssetHomeStatUiModel(title = "\u5173\u6ce8", value = model.followingCount),
            AssetHomeStatUiModel(title = "\u7c89\u4e1d", value = model.fansCount),
            AssetHomeStatUiModel(title = "\u83b7\u8d5e", value = model.likedCount),
        )
    }

    private fun toUiModel(data: AssetUserStatisticData?): AssetUserStatisticUiModel {
        if (data == null) return AssetUserStatisticUiModel()
        // Counts are trimmed and blanks become "0", so "  " is shown as "0".
        return AssetUserStatisticUiModel(
            followingCount = data.followingCount.trim().ifBlank { "0" },
            fansCount = data.fansCount.trim().ifBlank { "0" },
            likedCount = data.likedCount.trim().ifBlank { "0" },
            followType = normalizeAssetFollowType(data.followType),
        )
    }

    /**
     * 将详情接口返回的数据转换为 UI 模型；为空时退化为只携带 accountId。
     */
    private fun toUiModel(data: AssetUserProfileData?, accountId: String): AssetUserInfoUiModel {
        if (data == null) return AssetUserInfoUiModel(accountId = accountId)
        // A blank id in the response falls back to the trimmed accountId. In the null-data branch
        // above, accountId is kept untrimmed.
        return AssetUserInfoUiModel(
            accountId = data.id.trim().ifBlank { accountId.trim() },
            nickName = data.nickName.trim(),
            avatar = data.avatar.trim(),
            originalAvatar = data.originalAvatar.trim(),
            background = data.background.trim(),
            profile = data.profile.trim(),
        )
    }

    /**
     * 查询指定用户的统计数据（关注数、粉丝数、获赞数）。
     * 接口：{@code GET /api/v1/user/statistic/get?account_id=}
     * 请求失败或解析失败时返回默认的 [AssetUserStatisticUiModel]。
     */
    suspend fun loadUserStatistic(accountId: String): AssetUserStatisticUiModel {
        // A blank id returns the default model without a network call.
        if (accountId.isBlank()) return AssetUserStatisticUiModel()
        val response = apiClient.getAsync(
            path = USER_STATISTIC_PATH,
            queryParams = mapOf("account_id" to (accountId.toLongOrNull() ?: accountId)),
        )
        if (!response.success || response.body == null) return AssetUserStatisticUiModel()
        // runCatching covers both the JSONObject cast and the decode, so a body of an unexpected
        // type or shape yields the default model instead of throwing.
        return runCatching {
            val body = json.decodeFromString(
                AssetUserStatisticBody.serializer(),
                (response.body as JSONObject).toString(),
            )
            // A non-zero code discards any data and returns the default model.
            if (body.code == 0) toUiModel(body.data) else AssetUserStatisticUiModel()
        }.getOrElse { AssetUserStatisticUiModel() }
    }

    /**
     * 查询用户详情（昵称/头像/背景等）。
     * 接口：{@code GET /api/v1/user/profile/get?user_id=}
     * 请求失败或解析失败时返回仅含 accountId 的模型。
     */
    suspend fun loadUserProfile(accountId: String): AssetUserInfoUiModel {
        if (accountId.isBlank()) return AssetUserInfoUiModel()
        val response = apiClient.getAsync(
            path = USER_PROFILE_PATH,
            queryParams = mapOf("user_id" to (accountId.toLongOrNull() ?: accountId)),
        )
        // A failed request still keeps the given accountId. Only a blank id gives a fully empty
        // model.
        if (!response.success || response.body == null) return AssetUserInfoUiModel(accountId)
        return runCatching {
            val body = json.decodeFromString(
                AssetUserProfileBody.serializer(),
                (response.body as JSONObject).toString(),
            )
            if (body.code == 0) toUiModel(body.data, accountId)
            else AssetUserInfoUiModel(accountId)
        }.getOrElse { AssetUserInfoUiModel(accountId) }
    }

    /**
     * 关注目标用户。
     * 接口：{@code POST /api/v1/user/follow/create}，请求体 { follow_account_id }。
     * 请求失败时返回错误中的 code/msg（缺省为 -1），解析失败时返回 {@code AssetFollowResponse(code = -1, msg = ...)}。
     */
    suspend fun followUser(accountId: String): AssetFollowResponse {
        // A non-numeric id is rejected before any request is sent. The code is left at the
        // AssetFollowResponse default.
        val id = accountId.toLongOrNull()
            ?: return AssetFollowResponse(msg = "无效的账户 ID")
        val body = JSONObject().apply { put("follow_account_id", id) }
        val response = apiClient.postAsync(path = FOLLOW_CREATE_PATH, body = body)
        if (!response.success || response.body == null) {
            // When no error detail is present, code falls back to -1 and msg to a fixed text.
            return AssetFollowResponse(
                code = response.error?.code ?: -1,
                msg = response.error?.message ?: "关注请求失败",
            )
        }
        return runCatching {
            json.decodeFromString(
                deserializer = AssetFollowResponse.serializer(),
                string = (response.body as JSONObject).toString(),
            )
        }.getOrElse {
            // The exception's own message is preferred over the fixed parse-failure text.
            AssetFollowResponse(
                code = -1,
                msg = it.message ?: "关注响应解析失败",
            )
        }
    }

    /**
     * 取消关注目标用户。
     * 接口：{@code POST /api/v1/user/follow/delete}，请求体 { follow_account_id }。
     */
    suspend fun unfollowUser(accountId: String): AssetFollowResponse {
        // Same validation and failure mapping as followUser, with unfollow-specific messages.
        val id = accountId.toLongOrNull()
            ?: return AssetFollowResponse(msg = "无效的账户 ID")
        val body = JSONObject().apply { put("follow_account_id", id) }
        val response = apiClient.postAsync(path = FOLLOW_DELETE_PATH, body = body)
        if (!response.success || response.body == null) {
            return AssetFollowResponse(
                code = response.error?.code ?: -1,
                msg = response.error?.message ?: "取消关注请求失败",
            )
        }
        return runCatching {
            json.decodeFromString(
                deserializer = AssetFollowResponse.serializer(),
                string = (response.body as JSONObject).toString(),
            )
        }.getOrElse {
            AssetFollowResponse(
                code = -1,
                msg = it.message ?: "取消关注响应解析失败",
            )
        }
    }

    /** 关注列表：{@code /api/v1/user/following/list}。 */
    suspend fun loadFollowingList(page: Int, pageSize: Int): AssetTabPageResult {
        return requestProfileFollowList(
            path = USER_FOLLOWING_LIST_PATH,
            page = page,
            pageSize = pageSize,
            failureMessage = "关注列表加载失败",
            parseFailureMessage = "关注列表解析失败",
        )
    }

    /** 粉丝列表：{@code /api/v1/user/fans/list}。 */
    suspend fun loadFansList(page: Int, pageSize: Int): AssetTabPageResult {
        return requestProfileFollowList(
            path = USER_FANS_LIST_PATH,
            page = page,
            pageSize = pageSize,
            failureMessage = "粉丝列表加载失败",
            parseFailureMessage = "粉丝列表解析失败",
        )
    }

    /**
     * 查询指定用户主页各 Tab 的分页数据：作品走分享列表，点赞走点赞列表，其余 Tab 返回空页。
     */
    suspend fun loadOtherHomeTabPage(
        accountId: String,
        topTab: AssetHomeTopTab,
        mediaTab: AssetHomeMediaTab,
        page: Int,
        size: Int = ASSET_GRID_PAGE_SIZE,
        cursor: List<String> = emptyList(),
    ): AssetTabPageResult {
        return when (topTab) {
            AssetHomeTopTab.WORKS -> loadHomeAssetCollectionPage(
                path = ASSET_SHARE_LIST_PATH,
                userId = accountId,
                mediaTab = mediaTab,
                page = page,
                cursor = cursor,
                failureMessage = "作品加载失败",
                parseFailureMessage = "作品解析失败",
                assignSubmitCreatorId = true,
            )

            // These tabs never hit the network. They return an empty page built from the requested
            // page and size.
            AssetHomeTopTab.ASSETS,
            AssetHomeTopTab.COLLECTION,
            -> emptyTabPageResult(page, size)

            AssetHomeTopTab.LIKES -> loadHomeAssetCollectionPage(
                path = ASSET_LIKE_LIST_PATH,
                userId = accountId,
                mediaTab = mediaTab,
                page = page,
                cursor = cursor,
                failureMessage = "点赞加载失败",
                parseFailureMessage = "点赞解析失败",
                assignSubmitCreatorId = true,
            )
        }
    }

    /**
     * 按 taskId 同步任务状态：请求体带 `task_id`、`is_contain_sub_task` 与 `page`，
     * size 取去重后的 taskIds 数量。
     */
    suspend fun loadTasksByIds(taskIds: List<String>): AssetTabPageResult {
        // Blanks and duplicates are dropped first, so the requested size matches the real id
        // count. For example, ["a", "a", ""] becomes ["a"] with size 1.
        val ids = taskIds.filter { it.isNotBlank() }.distinct()
        if (ids.isEmpty()) {
            // This empty result reports totalPages 0, unlike emptyTabPageResult, which reports 1.
            return AssetTabPageResult(
                taskStates = emptyList(),
                posts = emptyList(),
                pageInfo = PageInfo(page = 1, size = 1, totalElements = 0, totalPages = 0),
                nextCursor = "",
                isLast = true,
            )
        }
        val body = mutableMapOf<String, Any>().apply {
            put("task_id", ids)
            put("is_contain_sub_task", true)
            // A single page numbered 1, sized to the id count, so every requested task fits in one
            // response.
            put("page", mapOf("num" to 1, "size" to ids.size))
        }
        return requestTaskPage(
            body = body,
            fallbackPage = 1,
            fallbackSize = ids.size,
            failureMessage = "任务状态同步失败",
            parseFailureMessage = "任务状态解析失败",
        )
    }

}
