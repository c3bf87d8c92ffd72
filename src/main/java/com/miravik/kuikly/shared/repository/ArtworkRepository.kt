/*
 * Fetches, decodes and reshapes artwork data for the shared layer. List, share, asset-detail, like
 * and author-statistic requests go through ApiClient, and each result is turned into model objects
 * that are passed to a callback or returned from a suspend function. Parse helpers catch failures
 * and report an empty model or an error-coded response instead of throwing. The share lookup adds
 * a hand-written JSONObject reader for when the serializer fails. A separate path maps
 * AssetSourceItem records into ArtworkInfoData, treating each record either as a flat asset or as
 * a task tree whose first sub-task with a resource supplies the media. One lenient Json instance
 * is used for all decoding.
 */
package com.miravik.kuikly.shared.repository

import com.miravik.kuikly.shared.api.ApiClient
import com.miravik.kuikly.shared.api.ApiError
import com.miravik.kuikly.shared.api.ApiResponse
import com.miravik.kuikly.shared.model.ArtworkDetailEnterSource
import com.miravik.kuikly.shared.model.ArtworkInfoData
import com.miravik.kuikly.shared.model.ArtworkInfoMeta
import com.miravik.kuikly.shared.model.ArtworkLikeResponse
import com.miravik.kuikly.shared.model.ArtworkListResponse
import com.miravik.kuikly.shared.model.ArtworkPageBody
import com.miravik.kuikly.shared.model.ArtworkPageInfo
import com.miravik.kuikly.shared.model.ArtworkSingleBody
import com.miravik.kuikly.shared.model.ArtworkSingleResponse
import com.miravik.kuikly.shared.model.ArtworkSourceExtra
import com.miravik.kuikly.shared.model.ArtworkUserStatisticBody
import com.miravik.kuikly.shared.model.ArtworkUserStatisticData
import com.miravik.kuikly.shared.model.ArtworkUserStatisticUiModel
import com.miravik.kuikly.shared.model.AssetNineGridRelation
import com.miravik.kuikly.shared.model.AssetSourceItem
import com.miravik.kuikly.shared.model.AssetTaskResource
import com.miravik.kuikly.shared.model.normalizeArtworkFollowType
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The class keeps no mutable state. Every network call goes through apiClient, and every decode
 * uses the single json configuration below.
 */
class ArtworkRepository(
    private val apiClient: ApiClient
) {
    /**
     * ignoreUnknownKeys lets server fields that the models lack pass through silently. isLenient
     * accepts unquoted keys and strings. coerceInputValues replaces a null or unknown enum value
     * with the property default when a non-null field has a default.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    /**
     * Uses the same json configuration as decodeArtworks, so a string written here can be read
     * back there as the local cache.
     */
    fun encodeArtworks(items: List<ArtworkInfoData>): String {
        return json.encodeToString(ListSerializer(ArtworkInfoData.serializer()), items)
    }

    /**
     * Null, empty or whitespace-only input returns an empty list without calling the decoder. A
     * malformed string is logged and also returns an empty list, so callers cannot tell a corrupt
     * cache from no cache. Every decoded item then passes through normalizeArtworkTaskType.
     */
    fun decodeArtworks(s: String?): List<ArtworkInfoData> {
        if (s.isNullOrBlank()) return emptyList()
        return runCatching {
            json.decodeFromString(ListSerializer(ArtworkInfoData.serializer()), s)
        }.onFailure { error ->
            println("[ArtworkRepository] 解析本地作品缓存失败: ${error.message}")
        }.getOrElse { emptyList() }.map(::normalizeArtworkTaskType)
    }

    /**
     * Copies the trimmed parent taskType into extra.taskType when extra's own value is blank or
     * "TASK_TYPE_UNKNOWN". For example, taskType " VIDEO_GEN " with extra.taskType
     * "TASK_TYPE_UNKNOWN" becomes extra.taskType "VIDEO_GEN". Items with no extra, or with a blank
     * parent type, are returned unchanged.
     */
    private fun normalizeArtworkTaskType(data: ArtworkInfoData): ArtworkInfoData {
        val currentExtra = data.extra ?: return data
        val parentTaskType = data.taskType.trim()
        if (parentTaskType.isBlank()) return data
        if (currentExtra.taskType.isNotBlank() && currentExtra.taskType != "TASK_TYPE_UNKNOWN") return data
        // Execution gets here only when extra's type is blank or the unknown marker, so this check
        // matches only a parent that is itself "TASK_TYPE_UNKNOWN". In that case it skips a copy
        // that would change nothing.
        if (currentExtra.taskType == parentTaskType) return data
        return data.copy(extra = currentExtra.copy(taskType = parentTaskType))
    }

    /**
     * Task trees with no resource anywhere map to null and are dropped, so the output list can be
     * shorter than the input.
     */
    fun buildArtworkItems(tasks: List<AssetSourceItem>): List<ArtworkInfoData> {
        return tasks.mapNotNull(::mapTaskToArtworkItem)
    }

    /**
     * 获取作品列表（like/list 或 share/list）
     * 网络/解析错误返回空数据，code 取错误码，缺省为 -1
     */
    fun getArtworks(
        accountId: String,
        enterSource: String,
        mediaTab: String,
        page: Int,
        pageSize: Int,
        onResult: (ArtworkListResponse) -> Unit
    ) {
        // A blank account makes no request and answers with code 0 and an empty list. Callers
        // therefore see an empty successful page, not an error.
        if (accountId.isBlank()) {
            onResult(ArtworkListResponse(0, "", emptyList(), ArtworkPageInfo(page, pageSize), ""))
            return
        }

        // Numeric ids are sent as Long and anything else as the raw string. For example, "1024" is
        // sent as 1024 and "u_1" as "u_1".
        val accountIdNumber = accountId.toLongOrNull()
        val params = mutableMapOf<String, Any>(
            "account_id" to (accountIdNumber ?: accountId),
            "page" to mapOf("num" to page, "size" to pageSize)
        )
        // The image tab sends asset_type 48 and the video tab sends 49, the same codes that
        // normalizeAssetType reads back as image and video. Any other tab value sends no
        // asset_type at all.
        if (mediaTab == "image") {
            params["asset_type"] = 48
        } else if (mediaTab == "video") {
            params["asset_type"] = 49
        }

        // Only LIKE_LIST selects the like list. Every other value returned by
        // ArtworkDetailEnterSource.from falls through to the share list.
        val endpoint = when (ArtworkDetailEnterSource.from(enterSource)) {
            ArtworkDetailEnterSource.LIKE_LIST -> "/api/v1/assets/like/list"
            else -> "/api/v1/assets/share/list"
        }
        // Responses with a success flag still go through parseArtworkListResponse, which checks
        // apiResponse.success again. Transport errors report the ApiError code, or -1 when it has
        // none, and echo the requested page and size back as page info.
        apiClient.get(endpoint, params, null, onSuccess = { apiResponse: ApiResponse ->
            parseArtworkListResponse(apiResponse, page, pageSize, onResult)
        }, onError = { error: ApiError ->
            val message = error.message ?: "网络请求失败"
            println("[ArtworkRepository] 请求作品列表失败: $message")
            onResult(ArtworkListResponse(error.code ?: -1, message, emptyList(), ArtworkPageInfo(page, pageSize), ""))
        })
    }

    /**
     * 获取作品资产详情（含点赞/转发/收藏数）。
     * 网络/解析错误始终回调空模型。
     */
    fun getAssetDetail(
        assetId: String,
        onResult: (ArtworkAssetDetail) -> Unit
    ) {
        // A blank id makes no request and returns the default ArtworkAssetDetail. Every failure
        // below returns the same default, so callers cannot tell a bad id from a network or parse
        // failure.
        if (assetId.isBlank()) {
            onResult(ArtworkAssetDetail())
            return
        }
        // Each request logs its asset id before the call, and the success and failure branches
        // below each log again, so one asset leaves two log lines.
        println("[ArtworkRepository] 请求作品资产详情: assetId=$assetId")
        // Inside onSuccess, return@get leaves only the lambda, so exactly one onResult call
        // happens per success callback.
        apiClient.get(
            "/api/v1/assets/recommend/get",
            mapOf("asset_id" to assetId),
            null,
            onSuccess = { apiResponse: ApiResponse ->
                val rawBody = apiResponse.body?.toString() ?: ""
                if (!apiResponse.success || rawBody.isEmpty()) {
                    // A false success flag or an empty body string counts as failure here. The
                    // body's own code field is not consulted.
                    val errMsg = apiResponse.error?.message ?: "响应为空或请求失败"
                    println("[ArtworkRepository] ❌ 作品资产详情请求失败: $errMsg")
                    onResult(ArtworkAssetDetail())
                    return@get
                }
                try {
                    // A body that is not a JSONObject becomes null, and parseAssetDetail returns
                    // the default model. An exception while reading fields is caught below and
                    // also produces the default.
                    val parsed = parseAssetDetail(assetId, apiResponse.body as? JSONObject)
                    println("[ArtworkRepository] ✅ 作品资产详情解析成功: " +
                        "assetId=$assetId, accountId=${parsed.accountId}, " +
                        "likeCount=${parsed.likeCount}, isLiked=${parsed.isLiked}")
                    onResult(parsed)
                } catch (error: Exception) {
                    println("[ArtworkRepository] ❌ 作品资产详情解析异常: ${error.message}")
                    error.printStackTrace()
                    onResult(ArtworkAssetDetail())
                }
            },
            onError = { error: ApiError ->
                println("[ArtworkRepository] ❌ 作品资产详情请求失败: ${error.message ?: "网络请求失败"}")
                onResult(ArtworkAssetDetail())
            }
        )
    }

    /**
     * 手动解析 recommend/get 响应。
     */
    private fun parseAssetDetail(assetId: String, body: JSONObject?): ArtworkAssetDetail {
        // A missing body or a missing data object produces the default model rather than an
        // exception.
        if (body == null) return ArtworkAssetDetail()
        val data = body.optJSONObject("data") ?: return ArtworkAssetDetail()
        val accountId = data.optString("account_id", "").trim()
        // Counts stay strings. Whatever JSON type arrives is stringified with toString, and an
        // absent or blank value becomes "0". For example, 12 becomes "12" and a missing key
        // becomes "0". The same rule applies to the forward and favorite counts.
        val likeCount = data.opt("like_count")?.toString().orEmpty().ifBlank { "0" }
        val forwardCount = data.opt("forward_count")?.toString().orEmpty().ifBlank { "0" }
        val favoriteCount = data.opt("favorite_count")?.toString().orEmpty().ifBlank { "0" }
        // collect takes priority over is_favorited. When neither key exists the value stays null,
        // so an unsent flag is not reported as false.
        val collectValue: Boolean? = when {
            data.has("collect") -> parseFlexibleBoolean(data.opt("collect"))
            data.has("is_favorited") -> parseFlexibleBoolean(data.opt("is_favorited"))
            else -> null
        }
        val rawExtra = data.optJSONObject("extra")
        // The like flag is read only from extra.is_like. A missing extra or a missing key parses
        // as false.
        val isLiked = parseFlexibleBoolean(rawExtra?.opt("is_like"))
        val taskType = data.optString("task_type", "")
        val taskSubType = data.optString("task_sub_type", "")
        val extra = if (rawExtra == null) {
            // 没有 extra 时，用 task_type/task_sub_type 顶层字段兜底
            if (taskType.isNotBlank() || taskSubType.isNotBlank()) {
                // Only type, subtype and the like flag are available here. The other
                // ArtworkSourceExtra fields keep their constructor defaults.
                ArtworkSourceExtra(
                    taskType = taskType,
                    taskSubType = taskSubType,
                    isLike = isLiked
                )
            } else null
        } else {
            // payload_info may arrive either as an object or as a JSON string. parsePayloadInfo
            // stringifies whichever it gets and reparses it.
            val payloadInfo = parsePayloadInfo(rawExtra.opt("payload_info"))
            // Top-level task_type and task_sub_type win over the copies inside extra. The built
            // extra is kept only when it has a payload, a task id or a task type. A subtype or a
            // like flag on its own produces a null extra.
            ArtworkSourceExtra(
                taskId = rawExtra.optString("task_id", ""),
                subTaskId = rawExtra.optString("sub_task_id", ""),
                taskType = taskType.ifBlank { rawExtra.optString("task_type", "") },
                taskSubType = taskSubType.ifBlank { rawExtra.optString("task_sub_type", "") },
                isLike = isLiked,
                payloadInfo = payloadInfo
            ).takeIf { it.payloadInfo != null || it.taskId.isNotBlank() || it.taskType.isNotBlank() }
        }
        // The arguments are positional, so reordering ArtworkAssetDetail's constructor parameters
        // would silently swap the three count strings.
        return ArtworkAssetDetail(
            extra,
            accountId,
            likeCount,
            forwardCount,
            favoriteCount,
            collectValue,
            isLiked
        )
    }

    /**
     * 通过分享 key 获取单条作品详情（forward/get）。
     */
    fun getByShareKey(
        shareKey: String,
        onResult: (ArtworkSingleResponse) -> Unit
    ) {
        // Whitespace is trimmed before both the blank check and the request. A blank key answers
        // with code -1 without contacting the server.
        val forwardId = shareKey.trim()
        if (forwardId.isBlank()) {
            onResult(ArtworkSingleResponse(-1, "分享参数无效", null, ""))
            return
        }

        apiClient.get("/api/v1/assets/forward/get", mapOf("forward_id" to forwardId), null, onSuccess = { apiResponse: ApiResponse ->
            parseArtworkSingleResponse(apiResponse, onResult)
        }, onError = { error: ApiError ->
            val message = error.message ?: "网络请求失败"
            println("[ArtworkRepository] 请求分享作品失败: $message")
            onResult(ArtworkSingleResponse(error.code ?: -1, message, null, ""))
        })
    }

    /**
     * Code and message are read from the raw body first, so a failed response that still carries a
     * body can report the server's values. ApiError values override them when present. For
     * example, success=false, body {"code":1002} and error.code null produces code 1002.
     */
    private fun parseArtworkListResponse(
        apiResponse: ApiResponse,
        page: Int,
        pageSize: Int,
        onResult: (ArtworkListResponse) -> Unit
    ) {
        var errorCode = (apiResponse.body as? JSONObject)?.optInt("code", -1) ?: -1
        var errorMessage = (apiResponse.body as? JSONObject)?.optString("message", "").orEmpty()

        // On success the body is re-serialized to text and decoded as ArtworkPageBody. Missing
        // pageInfo falls back to the requested page and size.
        if (apiResponse.success && apiResponse.body != null) {
            try {
                val parsed = json.decodeFromString(ArtworkPageBody.serializer(), apiResponse.body.toString())
                val effectivePageInfo = parsed.pageInfo ?: ArtworkPageInfo(page, pageSize)
                onResult(
                    ArtworkListResponse(
                        code = parsed.code,
                        message = parsed.message,
                        data = parsed.data.map(::normalizeArtworkTaskType),
                        pageInfo = effectivePageInfo,
                        traceId = parsed.traceId
                    )
                )
            } catch (error: Throwable) {
                // Any decode failure reports code -1 with the exception message and an empty list.
                // This includes a body whose shape does not fit ArtworkPageBody.
                println("[ArtworkRepository] 解析作品列表失败: ${error.message}")
                onResult(ArtworkListResponse(-1, error.message ?: "解析作品列表失败", emptyList(), ArtworkPageInfo(page, pageSize), ""))
            }
            // This return keeps the error path below from firing a second callback for the same
            // response.
            return
        }

        // The ApiError message and code take precedence, and the values read from the body are
        // used only when ApiError lacks them.
        errorMessage = apiResponse.error?.message ?: errorMessage
        println("[ArtworkRepository] 请求作品列表失败: $errorMessage")
        errorCode = apiResponse.error?.code ?: errorCode
        onResult(ArtworkListResponse(errorCode, errorMessage, emptyList(), ArtworkPageInfo(page, pageSize), ""))
    }

    private fun parseArtworkSingleResponse(
        apiResponse: ApiResponse,
        onResult: (ArtworkSingleResponse) -> Unit
    ) {
        // Same pre-read pattern as the list parser: body code and message are the defaults, and
        // ApiError fields override them on the failure path.
        var errorCode = (apiResponse.body as? JSONObject)?.optInt("code", -1) ?: -1
        var errorMessage = (apiResponse.body as? JSONObject)?.optString("message", "").orEmpty()

        if (apiResponse.success && apiResponse.body != null) {
            try {
                val bodyText = apiResponse.body.toString()
                val parsed = json.decodeFromString(ArtworkSingleBody.serializer(), bodyText)
                // When the typed decode succeeds but leaves data null, the hand-written reader
                // tries data.asset, then data itself.
                val resolvedData = parsed.data ?: extractSingleArtworkFallback(apiResponse.body as? JSONObject)
                onResult(
                    ArtworkSingleResponse(
                        code = parsed.code,
                        message = parsed.message,
                        data = resolvedData?.let(::normalizeArtworkTaskType),
                        traceId = parsed.traceId
                    )
                )
            } catch (error: Throwable) {
                // If the typed decode throws, the manual reader gets a second chance. A -1 error
                // is reported only when it also finds no asset_id.
                val fallbackData = extractSingleArtworkFallback(apiResponse.body as? JSONObject)
                if (fallbackData != null) {
                    val rootBody = apiResponse.body as? JSONObject
                    // parseFlexibleCode accepts code as either a number or a numeric string, so 0
                    // and "0" both give 0.
                    val fallbackCode = parseFlexibleCode(rootBody)
                    val fallbackMessage = rootBody?.optString("message", "").orEmpty()
                    val fallbackTraceId = rootBody?.optString("trace_id", "").orEmpty()
                    println("[ArtworkRepository] 解析分享作品走兼容兜底: assetId=${fallbackData.assetId}, code=$fallbackCode")
                    onResult(
                        ArtworkSingleResponse(
                            code = fallbackCode,
                            message = fallbackMessage,
                            data = fallbackData,
                            traceId = fallbackTraceId
                        )
                    )
                } else {
                    // Only the first 400 characters of the body are logged.
                    println("[ArtworkRepository] 解析分享作品失败: ${error.message}, body=${apiResponse.body?.toString()?.take(400).orEmpty()}")
                    onResult(ArtworkSingleResponse(-1, error.message ?: "解析分享作品失败", null, ""))
                }
            }
            return
        }

        errorMessage = apiResponse.error?.message ?: errorMessage
        println("[ArtworkRepository] 请求分享作品失败: $errorMessage")
        errorCode = apiResponse.error?.code ?: errorCode
        onResult(ArtworkSingleResponse(errorCode, errorMessage, null, ""))
    }

    /**
     * The record is read from data.asset when present, otherwise from data. A record without a
     * non-blank asset_id is rejected, so an empty object never becomes a blank artwork.
     */
    private fun extractSingleArtworkFallback(body: JSONObject?): ArtworkInfoData? {
        val data = body?.optJSONObject("data") ?: return null
        val assetObject = data.optJSONObject("asset") ?: data
        if (assetObject.optString("asset_id", "").trim().isBlank()) return null
        return mapArtworkFromJsonFallback(assetObject)
    }

    /**
     * Stringifying and then calling toIntOrNull handles 0, "0" and " 0 ". A non-numeric value such
     * as "abc" falls through to optInt with a default of -1.
     */
    private fun parseFlexibleCode(body: JSONObject?): Int {
        if (body == null) return -1
        return body.opt("code")?.toString()?.trim()?.toIntOrNull() ?: body.optInt("code", -1)
    }

    /**
     * Field-by-field reader used when the serializer cannot read the share response. Numeric
     * fields go through toString and then toXxxOrNull, so both JSON numbers and numeric strings
     * work, and unparseable values become 0. collect is true when either collect or is_favorited
     * is truthy.
     */
    private fun mapArtworkFromJsonFallback(asset: JSONObject): ArtworkInfoData {
        val meta = asset.optJSONObject("meta")
        val extra = asset.optJSONObject("extra")
        val payloadInfo = parsePayloadInfo(extra?.opt("payload_info"))
        return ArtworkInfoData(
            assetId = asset.optString("asset_id", ""),
            accountId = asset.optString("account_id", ""),
            assetType = asset.optString("asset_type", ""),
            assetSubType = asset.optString("asset_sub_type", ""),
            sourceType = asset.optString("source_type", ""),
            taskId = asset.optString("task_id", ""),
            taskType = asset.optString("task_type", ""),
            status = asset.optString("status", ""),
            title = asset.optString("title", ""),
            cdnUrl = asset.optString("cdn_url", ""),
            previewCdnUrl = asset.optString("preview_cdn_url", ""),
            watermarkedCdnUrl = asset.optString("watermarked_cdn_url", ""),
            coverImageUrl = asset.optString("cover_image_url", ""),
            likeCount = asset.opt("like_count")?.toString().orEmpty().ifBlank { "0" },
            favoriteCount = asset.opt("favorite_count")?.toString().orEmpty().ifBlank { "0" },
            forwardCount = asset.opt("forward_count")?.toString().orEmpty().ifBlank { "0" },
            fileName = asset.optString("file_name", ""),
            fileType = asset.optString("file_type", ""),
            fileSize = asset.opt("file_size")?.toString()?.toLongOrNull() ?: 0L,
            fileSha1 = asset.optString("file_sha1", ""),
            fileMd5 = asset.optString("file_md5", ""),
            isFavorited = parseFlexibleBoolean(asset.opt("is_favorited")),
            collect = parseFlexibleBoolean(asset.opt("collect")).let { it || parseFlexibleBoolean(asset.opt("is_favorited")) },
            isLiked = parseFlexibleBoolean(asset.opt("is_liked")),
            isShare = asset.opt("is_share")?.toString()?.toIntOrNull() ?: 0,
            createdAt = asset.opt("created_at")?.toString().orEmpty(),
            meta = ArtworkInfoMeta(
                width = meta?.opt("width")?.toString()?.toIntOrNull() ?: 0,
                height = meta?.opt("height")?.toString()?.toIntOrNull() ?: 0,
                duration = meta?.opt("duration")?.toString()?.toDoubleOrNull() ?: 0.0,
                bitrate = meta?.opt("bitrate")?.toString()?.toIntOrNull() ?: 0,
                fps = meta?.opt("fps")?.toString()?.toIntOrNull() ?: 0,
                ratioType = meta?.optString("ratio_type", "").orEmpty(),
                size = meta?.opt("size")?.toString()?.toLongOrNull() ?: 0L,
                durationInMs = meta?.opt("duration_in_ms")?.toString()?.toLongOrNull() ?: 0L
            ),
            extra = parseArtworkExtraFallback(asset.optString("task_type", ""), extra, payloadInfo)
        )
    }

    /**
     * Without an extra object, an extra is built only to carry payloadInfo. With one, the asset's
     * top-level task_type wins over extra.task_type. brief is read with opt and toString, so
     * non-string values are kept as text.
     */
    private fun parseArtworkExtraFallback(
        taskType: String,
        extra: JSONObject?,
        payloadInfo: JsonObject?
    ): ArtworkSourceExtra? {
        if (extra == null) {
            return payloadInfo?.let { ArtworkSourceExtra(payloadInfo = it) }
        }
        return ArtworkSourceExtra(
            brief = extra.opt("brief")?.toString().orEmpty(),
            taskId = extra.optString("task_id", ""),
            subTaskId = extra.optString("sub_task_id", ""),
            taskType = taskType.ifBlank { extra.optString("task_type", "") },
            taskSubType = extra.optString("task_sub_type", ""),
            nickName = extra.optString("nick_name", ""),
            avatar = extra.optString("avatar", ""),
            isLike = parseFlexibleBoolean(extra.opt("is_like")),
            payloadInfo = payloadInfo
        )
    }

    /**
     * Accepts either an object value or a string holding JSON: the input is stringified and
     * reparsed, and only a JSON object is returned. Null, empty text, the literal "null", arrays,
     * primitives and unparseable text all give null. Each outcome is logged with the runtime type
     * name.
     */
    private fun parsePayloadInfo(raw: Any?): JsonObject? {
        if (raw == null) {
            println("[ArtworkRepository] parsePayloadInfo raw is null")
            return null
        }
        val rawType = raw::class.simpleName ?: "unknown"
        val text = raw.toString().trim()
        if (text.isEmpty() || text == "null") {
            println("[ArtworkRepository] parsePayloadInfo raw is empty/null-string, type=$rawType")
            return null
        }
        // The safe cast yields null for a valid array or number, and runCatching absorbs
        // exceptions from malformed text.
        val parsed = runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()
        if (parsed == null) {
            println("[ArtworkRepository] parsePayloadInfo FAILED to parse as JsonObject, type=$rawType, rawPreview=${text.take(200)}")
        } else {
            // Only key names and the presence of variable and prompt are logged, never their
            // values.
            val keys = parsed.keys
            val hasVariable = parsed.containsKey("variable")
            val hasPrompt = parsed.containsKey("prompt")
            println("[ArtworkRepository] parsePayloadInfo OK, type=$rawType, hasPrompt=$hasPrompt, hasVariable=$hasVariable, keys=$keys")
        }
        return parsed
    }

    /**
     * Boolean values are used as they are. Numbers are truncated to Int and are true when
     * non-zero. Text is true only when it is "1" or "true" in any case, and everything else is
     * false. For example, 2 is true, 0.5 is false because it truncates to 0, "2" is false and null
     * is false.
     */
    private fun parseFlexibleBoolean(value: Any?): Boolean {
        return when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is JsonPrimitive -> {
                // JsonPrimitive content is compared without trimming, unlike the branch below, so
                // " true" is false here. JsonNull gives empty content and is therefore false.
                val text = value.contentOrNull.orEmpty()
                text == "1" || text.equals("true", ignoreCase = true)
            }
            else -> {
                val text = value?.toString().orEmpty().trim()
                text == "1" || text.equals("true", ignoreCase = true)
            }
        }
    }

    /**
     * A non-blank value in any of the six top-level asset fields marks a flat asset record.
     * Otherwise the item is treated as a task tree. Only the task-tree path can return null.
     */
    private fun mapTaskToArtworkItem(task: AssetSourceItem): ArtworkInfoData? {
        if (isAssetCollectionSource(task)) {
            return mapAssetCollectionItem(task)
        }
        return mapTaskResourceItem(task)
    }

    /**
     * 提交作品点赞（assets/like/create）
     *
     * body 只含 account_id / asset_id。
     */
    suspend fun likeArtwork(accountId: String, assetId: String): ArtworkLikeResponse =
        requestArtworkLike(
            path = "/api/v1/assets/like/create",
            accountId = accountId,
            assetId = assetId,
            invalidMessage = "无效的账户或资产 ID",
            requestFailedMessage = "点赞请求失败",
            parseFailedMessage = "点赞响应解析失败"
        )

    /**
     * 提交作品取消点赞（assets/like/delete）
     */
    suspend fun unlikeArtwork(accountId: String, assetId: String): ArtworkLikeResponse =
        requestArtworkLike(
            path = "/api/v1/assets/like/delete",
            accountId = accountId,
            assetId = assetId,
            invalidMessage = "无效的账户或资产 ID",
            requestFailedMessage = "取消点赞请求失败",
            parseFailedMessage = "取消点赞响应解析失败"
        )

    /**
     * Shared by like and unlike, which differ only in path and messages. Blank ids return without
     * a request, and the code is left at the model default. Numeric ids are sent as Long. A decode
     * failure gives -1, and a transport failure gives the ApiError code or -1.
     */
    private suspend fun requestArtworkLike(
        path: String,
        accountId: String,
        assetId: String,
        invalidMessage: String,
        requestFailedMessage: String,
        parseFailedMessage: String
    ): ArtworkLikeResponse {
        if (accountId.isBlank() || assetId.isBlank()) {
            return ArtworkLikeResponse(message = invalidMessage)
        }
        val body = JSONObject().apply {
            put("account_id", accountId.toLongOrNull() ?: accountId)
            put("asset_id", assetId.toLongOrNull() ?: assetId)
        }
        val apiResponse = apiClient.postAsync(path, body)
        if (apiResponse.success && apiResponse.body != null) {
            return try {
                // The cast throws for a body that is not a JSONObject. The catch below turns that
                // into code -1 with the parse message.
                json.decodeFromString(ArtworkLikeResponse.serializer(), (apiResponse.body as JSONObject).toString())
            } catch (error: Throwable) {
                ArtworkLikeResponse(code = -1, message = error.message ?: parseFailedMessage)
            }
        }
        return ArtworkLikeResponse(
            code = apiResponse.error?.code ?: -1,
            message = apiResponse.error?.message ?: requestFailedMessage
        )
    }

    /**
     * 把作者统计数据转成展示模型，空值按 "0" 兜底。
     */
    private fun ArtworkUserStatisticData?.toUiModel(): ArtworkUserStatisticUiModel {
        // A null input gives the default model. Counts are trimmed, and a blank count becomes "0":
        // " 15 " becomes "15" and "  " becomes "0".
        if (this == null) return ArtworkUserStatisticUiModel()
        return ArtworkUserStatisticUiModel(
            followingCount = followingCount.trim().ifBlank { "0" },
            fansCount = fansCount.trim().ifBlank { "0" },
            likedCount = likedCount.trim().ifBlank { "0" },
            followType = normalizeArtworkFollowType(followType)
        )
    }

    /**
     * 请求作品作者的统计（/api/v1/user/statistic/get）：关注数 / 粉丝数 / 获赞数。
     * query：account_id 必传
     */
    suspend fun loadUserStatistic(accountId: String): ArtworkUserStatisticUiModel {
        // A blank account makes no request and returns the default model.
        if (accountId.isBlank()) return ArtworkUserStatisticUiModel()
        val accountIdNumber = accountId.toLongOrNull()
        val params = mapOf("account_id" to (accountIdNumber ?: accountId))
        val apiResponse = apiClient.getAsync("/api/v1/user/statistic/get", params)
        // Three outcomes return an empty model: a non-zero business code, a decode failure and a
        // transport failure. Each one logs the body. parsed.data may be null, and the nullable
        // receiver of toUiModel handles that case.
        if (apiResponse.success && apiResponse.body != null) {
            return try {
                val parsed = json.decodeFromString(ArtworkUserStatisticBody.serializer(), (apiResponse.body as JSONObject).toString())
                // Only code 0 counts as success. Any other code keeps the counts at their defaults
                // even when data is present.
                if (parsed.code == 0) {
                    parsed.data.toUiModel().also {
                        println("[ArtworkRepository] loadUserStatistic parsed: accountId=$accountId, data=${parsed.data}, uiModel=$it")
                    }
                } else {
                    println("[ArtworkRepository] loadUserStatistic business fallback: accountId=$accountId, code=${parsed.code}, message=${parsed.message}, body=${apiResponse.body}")
                    ArtworkUserStatisticUiModel()
                }
            } catch (error: Throwable) {
                println("[ArtworkRepository] loadUserStatistic parse fallback: accountId=$accountId, error=${error.message}, body=${apiResponse.body}")
                ArtworkUserStatisticUiModel()
            }
        }
        println("[ArtworkRepository] loadUserStatistic fallback: accountId=$accountId, success=${apiResponse.success}, statusCode=${apiResponse.statusCode}, error=${apiResponse.error?.message.orEmpty()}, body=${apiResponse.body?.toString().orEmpty()}")
        return ArtworkUserStatisticUiModel()
    }

    /**
     * Flat records carry their own URLs and metadata, and each blank or non-positive field is
     * filled from resultInfo.resource. For example, meta.duration 0 with resource.duration 3.5
     * gives a duration of 3.5 and durationInMs 3500, unless meta.durationInMs is already positive.
     * collect mirrors isFavorited, and fileSize and meta.size fill each other.
     */
    private fun mapAssetCollectionItem(task: AssetSourceItem): ArtworkInfoData {
        val resolvedCdnUrl = task.cdnUrl.ifBlank { task.resultInfo?.resource?.url.orEmpty() }
        val resolvedPreviewCdnUrl = task.previewCdnUrl.ifBlank { task.resultInfo?.resource?.previewCdnUrl.orEmpty() }
        val resolvedCoverImageUrl = task.coverImageUrl.ifBlank { task.resultInfo?.resource?.coverUrl.orEmpty() }
        val resolvedDuration = task.meta.duration.takeIf { it > 0 } ?: (task.resultInfo?.resource?.duration ?: 0.0)
        val resolvedExtra = buildArtworkExtra(task)

        // assetType is derived from the resolved URL and duration, so a blank assetType with a
        // resource URL ending in .mp4 still becomes video.
        return ArtworkInfoData(
            assetId = task.assetId.ifBlank { task.resultInfo?.resource?.id.orEmpty() },
            accountId = task.accountId,
            assetType = normalizeAssetType(task.assetType, task.taskType, resolvedCdnUrl, resolvedDuration),
            assetSubType = task.assetSubType,
            sourceType = task.sourceType,
            taskId = resolvedTaskId(task),
            taskType = resolvedTaskType(task),
            status = task.status.ifBlank { task.displayStatus },
            title = task.title.ifBlank { task.taskTitle },
            cdnUrl = resolvedCdnUrl,
            previewCdnUrl = resolvedPreviewCdnUrl,
            watermarkedCdnUrl = task.watermarkedCdnUrl,
            coverImageUrl = resolvedCoverImageUrl,
            likeCount = task.likeCount,
            favoriteCount = task.favoriteCount,
            forwardCount = task.forwardCount,
            fileName = task.fileName,
            fileType = task.fileType,
            fileSize = task.fileSize.takeIf { it > 0 } ?: task.meta.size,
            fileSha1 = task.fileSha1,
            fileMd5 = task.fileMd5,
            isFavorited = task.isFavorited,
            collect = task.isFavorited,
            isLiked = task.isLiked,
            isShare = task.isShare,
            createdAt = resolvedCreatedAt(task),
            meta = ArtworkInfoMeta(
                width = task.meta.width.takeIf { it > 0 } ?: task.resultInfo?.resource?.width ?: 0,
                height = task.meta.height.takeIf { it > 0 } ?: task.resultInfo?.resource?.height ?: 0,
                duration = resolvedDuration,
                bitrate = task.meta.bitrate,
                fps = task.meta.fps,
                ratioType = task.meta.ratioType,
                size = task.meta.size.takeIf { it > 0 } ?: task.fileSize,
                durationInMs = task.meta.durationInMs.takeIf { it > 0 } ?: (resolvedDuration * 1000).toLong()
            ),
            extra = resolvedExtra
        )
    }

    /**
     * The leaf is the first sub-task that has a resource. If there is none, the task itself is
     * used when it has a resource, and otherwise the method returns null. Leaf values win for
     * media and per-item fields, while task id and type prefer the parent. The liked and favorited
     * flags are ORed across leaf and parent.
     */
    private fun mapTaskResourceItem(task: AssetSourceItem): ArtworkInfoData? {
        val leaf = task.subTasks.firstOrNull { subTask ->
            subTask.resultInfo?.resource != null
        } ?: task.takeIf {
            it.resultInfo?.resource != null
        } ?: return null

        val resource = leaf.resultInfo?.resource ?: return null
        // The parent's resolved type comes first, and the leaf's type is used only when the
        // parent's is blank.
        val resolvedTaskType = resolvedTaskType(task).ifBlank { resolvedTaskType(leaf) }
        val resolvedDuration = resource.duration
        // The leaf's extra is primary, and the parent's extra fills its blank fields.
        val resolvedExtra = mergeArtworkExtra(buildArtworkExtra(leaf), buildArtworkExtra(task))

        // fileSize tries leaf.fileSize, task.fileSize and task.meta.size, each only when positive,
        // and finally leaf.meta.size even when zero. The same chain feeds meta.size. isShare takes
        // the first positive value of leaf and parent, otherwise 0.
        return ArtworkInfoData(
            assetId = resource.id.ifBlank { leaf.assetId },
            accountId = task.accountId.ifBlank { leaf.accountId },
            assetType = normalizeAssetType(leaf.assetType, resolvedTaskType, resource.url, resolvedDuration),
            assetSubType = leaf.assetSubType.ifBlank { task.assetSubType },
            sourceType = leaf.sourceType.ifBlank { task.sourceType },
            taskId = resolvedTaskId(task).ifBlank { resolvedTaskId(leaf) },
            taskType = resolvedTaskType,
            status = leaf.status.ifBlank { leaf.displayStatus.ifBlank { task.displayStatus } },
            title = leaf.title.ifBlank { leaf.taskTitle.ifBlank { task.title.ifBlank { task.taskTitle } } },
            cdnUrl = resource.url,
            previewCdnUrl = resource.previewCdnUrl,
            watermarkedCdnUrl = leaf.watermarkedCdnUrl,
            coverImageUrl = resource.coverUrl,
            likeCount = leaf.likeCount.ifBlank { task.likeCount },
            favoriteCount = leaf.favoriteCount.ifBlank { task.favoriteCount },
            forwardCount = leaf.forwardCount.ifBlank { task.forwardCount },
            fileName = leaf.fileName.ifBlank { task.fileName },
            fileType = leaf.fileType.ifBlank { task.fileType },
            fileSize = leaf.fileSize.takeIf { it > 0 } ?: task.fileSize.takeIf { it > 0 } ?: task.meta.size.takeIf { it > 0 } ?: leaf.meta.size,
            fileSha1 = leaf.fileSha1.ifBlank { task.fileSha1 },
            fileMd5 = leaf.fileMd5.ifBlank { task.fileMd5 },
            isFavorited = leaf.isFavorited || task.isFavorited,
            collect = leaf.isFavorited || task.isFavorited,
            isLiked = leaf.isLiked || task.isLiked,
            isShare = leaf.isShare.takeIf { it > 0 } ?: task.isShare.takeIf { it > 0 } ?: 0,
            createdAt = resolvedCreatedAt(leaf).ifBlank { resolvedCreatedAt(task) },
            meta = buildMetaFromResource(resource, fileSize = leaf.fileSize.takeIf { it > 0 } ?: task.fileSize.takeIf { it > 0 } ?: task.meta.size.takeIf { it > 0 } ?: leaf.meta.size),
            extra = resolvedExtra
        )
    }

    /**
     * durationInMs is seconds times 1000, truncated by toLong: 2.5 becomes 2500 and 0.0015 becomes
     * 1. bitrate, fps and ratioType keep their constructor defaults.
     */
    private fun buildMetaFromResource(
        resource: AssetTaskResource,
        fileSize: Long
    ): ArtworkInfoMeta {
        return ArtworkInfoMeta(
            width = resource.width,
            height = resource.height,
            duration = resource.duration,
            durationInMs = (resource.duration * 1000).toLong(),
            size = fileSize
        )
    }

    /**
     * Any one non-blank field is enough, so a record with only coverImageUrl set still goes
     * through the flat mapper.
     */
    private fun isAssetCollectionSource(task: AssetSourceItem): Boolean {
        return task.assetId.isNotBlank() ||
            task.assetType.isNotBlank() ||
            task.cdnUrl.isNotBlank() ||
            task.previewCdnUrl.isNotBlank() ||
            task.coverImageUrl.isNotBlank() ||
            task.watermarkedCdnUrl.isNotBlank()
    }

    /**
     * Explicit codes are checked first: the type name in any case, or "49" for video and "48" for
     * image. Only after that do the heuristics apply: a task type containing VIDEO, ".mp4" in the
     * URL, or a positive duration. For example, assetType "48" with duration 5 stays image. The
     * default is image.
     */
    private fun normalizeAssetType(
        assetType: String,
        taskType: String,
        resourceUrl: String,
        duration: Double
    ): String {
        return when {
            assetType.equals("ASSET_TYPE_VIDEO", ignoreCase = true) || assetType == "49" -> "ASSET_TYPE_VIDEO"
            assetType.equals("ASSET_TYPE_IMAGE", ignoreCase = true) || assetType == "48" -> "ASSET_TYPE_IMAGE"
            taskType.uppercase().contains("VIDEO") || resourceUrl.contains(".mp4", ignoreCase = true) || duration > 0 -> "ASSET_TYPE_VIDEO"
            else -> "ASSET_TYPE_IMAGE"
        }
    }

    /**
     * The top-level field wins, and extra is consulted only when it is blank. The type and subtype
     * resolvers below follow the same order.
     */
    private fun resolvedTaskId(task: AssetSourceItem): String {
        return task.taskId.ifBlank { task.extra?.taskId.orEmpty() }
    }

    private fun resolvedTaskType(task: AssetSourceItem): String {
        return task.taskType.ifBlank { task.extra?.taskType.orEmpty() }
    }

    private fun resolvedTaskSubType(task: AssetSourceItem): String {
        return task.subTaskType.ifBlank { task.extra?.taskSubType.orEmpty() }
    }

    /**
     * This is a null check, not a blank check, so a top-level payload wins even when it is an
     * empty object.
     */
    private fun resolvedPayloadInfo(task: AssetSourceItem): JsonElement? {
        return task.payloadInfo ?: task.extra?.payloadInfo
    }

    /**
     * Returns null only when every resolved field is blank or null. brief and isLike do not count
     * toward presence, so a task whose only data is a like flag gets no extra.
     */
    private fun buildArtworkExtra(task: AssetSourceItem): ArtworkSourceExtra? {
        val payloadInfo = resolvedPayloadInfo(task)
        val taskId = resolvedTaskId(task)
        val taskType = resolvedTaskType(task)
        val taskSubType = resolvedTaskSubType(task)
        val subTaskId = task.extra?.subTaskId.orEmpty()
        val nickName = task.extra?.nickName.orEmpty()
        val avatar = task.extra?.avatar.orEmpty()
        val isLike = task.extra?.isLike
        val nineGridRelation = resolvedNineGridRelation(task)
        if (payloadInfo == null &&
            taskId.isBlank() &&
            taskType.isBlank() &&
            taskSubType.isBlank() &&
            subTaskId.isBlank() &&
            nickName.isBlank() &&
            avatar.isBlank() &&
            nineGridRelation == null
        ) return null
        return ArtworkSourceExtra(
            brief = task.extra?.brief.orEmpty(),
            taskId = taskId,
            subTaskId = subTaskId,
            taskType = taskType,
            taskSubType = taskSubType,
            nickName = nickName,
            avatar = avatar,
            isLike = isLike ?: false,
            payloadInfo = payloadInfo,
            nineGridRelation = nineGridRelation
        )
    }

    /**
     * A non-blank primary field wins, and otherwise the fallback field is used. For example,
     * primary taskId "" with fallback "t1" gives "t1". isLike is true when either side is true.
     * payloadInfo and nineGridRelation take the first non-null value.
     */
    private fun mergeArtworkExtra(primary: ArtworkSourceExtra?, fallback: ArtworkSourceExtra?): ArtworkSourceExtra? {
        if (primary == null && fallback == null) return null
        return ArtworkSourceExtra(
            brief = primary?.brief.orEmpty().ifBlank { fallback?.brief.orEmpty() },
            taskId = primary?.taskId.orEmpty().ifBlank { fallback?.taskId.orEmpty() },
            subTaskId = primary?.subTaskId.orEmpty().ifBlank { fallback?.subTaskId.orEmpty() },
            taskType = primary?.taskType.orEmpty().ifBlank { fallback?.taskType.orEmpty() },
            taskSubType = primary?.taskSubType.orEmpty().ifBlank { fallback?.taskSubType.orEmpty() },
            nickName = primary?.nickName.orEmpty().ifBlank { fallback?.nickName.orEmpty() },
            avatar = primary?.avatar.orEmpty().ifBlank { fallback?.avatar.orEmpty() },
            isLike = primary?.isLike == true || fallback?.isLike == true,
            payloadInfo = primary?.payloadInfo ?: fallback?.payloadInfo,
            nineGridRelation = primary?.nineGridRelation ?: fallback?.nineGridRelation
        )
    }

    /**
     * The relation attached to the resource takes priority over the one on the task's extra.
     */
    private fun resolvedNineGridRelation(task: AssetSourceItem): AssetNineGridRelation? {
        return task.resultInfo?.resource?.extra?.nineGridRelation ?: task.extra?.nineGridRelation
    }

    /**
     * Returns the first non-blank of createdAt, createdTime, updatedAt and lastModTime. When all
     * four are blank, the result is lastModTime's blank value.
     */
    private fun resolvedCreatedAt(task: AssetSourceItem): String {
        return task.createdAt.ifBlank { task.createdTime.ifBlank { task.updatedAt.ifBlank { task.lastModTime } } }
    }
}
