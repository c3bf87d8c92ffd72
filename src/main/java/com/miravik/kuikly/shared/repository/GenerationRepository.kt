/*
 * Wraps the backend calls behind the generation screens and turns their JSON replies into the
 * shared model types. Resolution, tip and poster-style lists are cached in companion fields. ASR
 * temporary credentials are cached in shared preferences when a bridge module is supplied. The
 * other calls cover asset creation and readiness, text audits, prompt rewrites and task
 * submission. Initial form data is rebuilt by parsing payload JSON through a ranked list of
 * candidate objects. A response that is not a JSON object, is marked unsuccessful or has a nonzero
 * "code" becomes an empty list, empty string, null or failure result rather than an exception.
 */
package com.miravik.kuikly.shared.repository

import com.miravik.kuikly.shared.api.ApiClient
import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.model.GenerationAssetReadyResult
import com.miravik.kuikly.shared.model.GenerationAuditResult
import com.miravik.kuikly.shared.model.GenerationAuditStatus
import com.miravik.kuikly.shared.model.GenerationInitialData
import com.miravik.kuikly.shared.model.GenerationPayloadInfo
import com.miravik.kuikly.shared.model.GenerationPosterStyle
import com.miravik.kuikly.shared.model.GenerationReferImage
import com.miravik.kuikly.shared.model.GenerationResolution
import com.miravik.kuikly.shared.model.GenerationSubmitResult
import com.miravik.kuikly.shared.model.GenerationTipItem
import com.miravik.kuikly.shared.utils.optStringByKeys
import com.miravik.kuikly.shared.utils.parseBridgeJson
import com.miravik.kuikly.shared.utils.stripAutoReferencePromptPrefix
import com.miravik.kuikly.shared.utils.TaskTypeMapping
import com.tencent.kuikly.core.manager.PagerManager
import com.tencent.kuikly.core.module.SharedPreferencesModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * 生成工作流数据仓库
 *
 * 封装所有与后端的交互：
 * - 获取分辨率列表（/api/v1/muse/enums/get）
 * - 获取工具提示列表（/api/v1/muse/config/get）
 * - 获取海报风格列表（/muse/poster_mkt/style/list）
 * - 回填初始数据（PayloadInfo）（/api/v1/assets/recommend/get / /api/v1/tasks/get）
 */
class GenerationRepository(
    private val apiClient: ApiClient,
    private val bridgeModule: BridgeModule? = null,
) {
    /**
     * Companion caches are shared by every instance and last as long as the class is loaded. Each
     * is assigned only when a fetch produced a non-empty list, so an empty or failed fetch is
     * retried on the next call.
     */
    companion object {
        private var cachedResolutions: List<GenerationResolution>? = null
        private var cachedTips: List<GenerationTipItem>? = null
        private var cachedPosterStyles: List<GenerationPosterStyle>? = null
    }

    /**
     * 获取分辨率配置列表
     */
    suspend fun loadResolutions(): List<GenerationResolution> {
        // A cache hit returns at once with no network request.
        cachedResolutions?.let { return it }
        val response = apiClient.getAsync("/api/v1/muse/enums/get?keys=resolution")
        val json = response.body as? JSONObject ?: return emptyList()
        // A missing "code" defaults to -1, so a reply without a code counts as a failure just like
        // a nonzero code.
        if (!response.success || json.optInt("code", -1) != 0) return emptyList()
        val data = json.optJSONArray("data") ?: return emptyList()
        if (data.length() == 0) return emptyList()
        // Only the first element of the data array is read. With data = [{list:[...]}, {...}], the
        // second group is ignored.
        val first = data.optJSONObject(0) ?: return emptyList()
        val list = first.optJSONArray("list") ?: return emptyList()
        val result = mutableListOf<GenerationResolution>()
        for (i in 0 until list.length()) {
            val item = list.optJSONObject(i) ?: continue
            // isDefault is true only when is_default is exactly 1. A missing value defaults to 0
            // and gives false.
            result.add(
                GenerationResolution(
                    code = item.optString("code"),
                    label = item.optString("label"),
                    description = item.optString("desc"),
                    isDefault = item.optInt("is_default", 0) == 1,
                )
            )
        }
        // An empty result is returned but not cached, so the next call hits the network again.
        if (result.isNotEmpty()) cachedResolutions = result
        return result
    }

    /**
     * 获取工具提示列表
     */
    suspend fun loadTips(): List<GenerationTipItem> {
        // Same cache-first rule as loadResolutions, using the separate tips cache.
        cachedTips?.let { return it }
        val response = apiClient.getAsync("/api/v1/muse/config/get?keys=app_tool_tips")
        val json = response.body as? JSONObject ?: return emptyList()
        if (!response.success || json.optInt("code", -1) != 0) return emptyList()
        val data = json.optJSONObject("data") ?: return emptyList()
        val configArr = data.optJSONArray("app_tool_tips") ?: return emptyList()
        val result = mutableListOf<GenerationTipItem>()
        for (i in 0 until configArr.length()) {
            val config = configArr.optJSONObject(i) ?: continue
            // A config without a data array contributes nothing instead of aborting the whole
            // list.
            val entriesArr = config.optJSONArray("data") ?: JSONArray()
            for (j in 0 until entriesArr.length()) {
                val entry = entriesArr.optJSONObject(j) ?: continue
                val name = entry.optString("name")
                // Entries with a blank name are dropped, so ids and descriptions alone never
                // produce a tip.
                if (name.isBlank()) continue
                // Entry-level task_type and task_sub_type override the config-level ones. If an
                // entry lacks task_type and its config has 3, the tip gets 3. If both lack it, the
                // tip gets 0. The payload goes through parsePayload and may be null.
                result.add(
                    GenerationTipItem(
                        id = entry.optString("id"),
                        name = name,
                        description = entry.optString("description"),
                        taskType = entry.optInt("task_type", config.optInt("task_type", 0)),
                        taskSubType = entry.optInt("task_sub_type", config.optInt("task_sub_type", 0)),
                        payload = parsePayload(entry.opt("payload")),
                    )
                )
            }
        }
        if (result.isNotEmpty()) cachedTips = result
        return result
    }

    /**
     * 获取海报风格列表
     */
    suspend fun loadPosterStyles(): List<GenerationPosterStyle> {
        // Cache-first, the same as the other list loaders.
        cachedPosterStyles?.let { return it }
        val response = apiClient.getAsync("/muse/poster_mkt/style/list")
        val body = response.body as? JSONObject ?: return emptyList()
        if (!response.success || body.optInt("code", -1) != 0) return emptyList()
        val data = body.optJSONObject("data") ?: return emptyList()
        val styleListArr = data.optJSONArray("style_list") ?: return emptyList()
        val result = mutableListOf<GenerationPosterStyle>()
        // Each group has a "class" name and a "style" array. A group without a style array is
        // skipped.
        for (classIdx in 0 until styleListArr.length()) {
            val group = styleListArr.optJSONObject(classIdx) ?: continue
            val groupName = group.optString("class")
            val arr = group.optJSONArray("style") ?: continue
            for (j in 0 until arr.length()) {
                val item = arr.optJSONObject(j) ?: continue
                val name = item.optString("name").trim()
                val imageUrl = item.optString("url").trim()
                // Name and url are trimmed before the blank check, so whitespace-only values are
                // dropped too.
                if (name.isBlank() || imageUrl.isBlank()) continue
                // The id joins group index, item index, group name and style name. For group 1,
                // item 0, class "A" and name "B" it is "poster_style_1_0_A_B". The indices keep
                // ids distinct within one response even when names repeat.
                result.add(
                    GenerationPosterStyle(
                        id = "poster_style_${classIdx}_${j}_${groupName}_${name}",
                        title = name,
                        thumbnailUrl = imageUrl,
                    )
                )
            }
        }
        if (result.isNotEmpty()) cachedPosterStyles = result
        return result
    }

    /**
     * 根据类型（inspiration / asset）和 ID 获取初始数据
     */
    suspend fun loadInitialData(type: String, id: String): GenerationInitialData? {
        // A blank id returns null before any request is made.
        if (id.isBlank()) return null
        // "inspiration" reads the recommend endpoint with the id as an asset id. "asset" reads the
        // task endpoint with the id as a task id. Any other type gives null.
        return when (type) {
            "inspiration" -> loadInspirationData(id)
            "asset" -> loadTaskData(id)
            else -> null
        }
    }

    /**
     * 创建参考素材
     * @param url 图片 URL
     * @param taskType 任务类型数值
     * @return 素材 ID，失败返回空字符串
     */
    suspend fun createAsset(url: String, taskType: Int): String {
        // Every field except task_type and url is fixed, so each call creates the same kind of
        // origin-image asset.
        val payload = JSONObject().apply {
            put("task_type", taskType)
            put("asset_sub_type", "ASSET_SUB_TYPE_ORIGIN_IMAGE")
            put("source_type", 1)
            put("title", "")
            put("asset_type", 2)
            put("ignore_repeated_file", true)
            put("url", url)
        }
        val response = apiClient.postAsync("/api/v1/assets/create", payload)
        val json = response.body as? JSONObject ?: return ""
        if (!response.success || json.optInt("code", -1) != 0) return ""
        val data = json.optJSONObject("data") ?: return ""
        // The id is looked up under asset_id, then resource_id, then id via optStringByKeys.
        // Callers treat an empty string as failure.
        return data.optStringByKeys("asset_id", "resource_id", "id")
    }

    /**
     * 启动文本审核
     * @param content 审核内容
     * @param taskType 任务类型数值
     */
    suspend fun startTextAudit(content: String, taskType: Int): GenerationAuditResult {
        // Blank content fails locally with an empty message and sends no request.
        if (content.isBlank()) return GenerationAuditResult(GenerationAuditStatus.FAIL, "")
        val payload = JSONObject().apply {
            val sourceArr = JSONArray()
            sourceArr.put(2)
            put("source", sourceArr)
            put("type", 1)
            put("task_type", taskType)
            put("content", content)
            // content_resource_info is sent explicitly as null, since this audit carries text
            // only.
            put("content_resource_info", null)
        }
        val response = apiClient.postAsync("/api/v1/muse/audit/create", payload)
        val json = response.body as? JSONObject
        // For transport failures or non-JSON bodies, the message comes from response.error, or is
        // empty when there is none.
        if (!response.success || json == null || json.optInt("code", -1) != 0) {
            return GenerationAuditResult(GenerationAuditStatus.FAIL, response.error?.message ?: "")
        }
        val data = json.optJSONObject("data") ?: return GenerationAuditResult(GenerationAuditStatus.FAIL, "")
        // auditCode 100 maps to SUCCESS and 50 to AUDITING. Anything else, including a missing
        // code read as 0, is FAIL with the server's auditMsg.
        return when (data.optInt("auditCode", 0)) {
            100 -> GenerationAuditResult(GenerationAuditStatus.SUCCESS, "")
            50 -> GenerationAuditResult(GenerationAuditStatus.AUDITING, "")
            else -> GenerationAuditResult(GenerationAuditStatus.FAIL, data.optString("auditMsg"))
        }
    }

    /**
     * 创建提示词改写工作流
     * @return PromptRewriteCreateResult(workflowId, runId)，失败返回 null
     */
    suspend fun createPromptRewrite(sourcePrompt: String, taskScene: String): PromptRewriteCreateResult? {
        // The caller's prompt and scene text are sent as is. The server starts a workflow that is
        // later polled with pollPromptRewrite.
        val payload = JSONObject().apply {
            put("prompt", sourcePrompt)
            put("task_desc", taskScene)
        }
        val response = apiClient.postAsync("/api/v1/muse/prompt/rewrite/create", payload)
        val json = response.body as? JSONObject ?: return null
        if (!response.success || json.optInt("code", -1) != 0) return null
        val data = json.optJSONObject("data") ?: return null
        val workflowId = data.optString("workflow_id")
        val runId = data.optString("run_id")
        // Both ids are needed for polling, so if either is blank the creation is treated as
        // failed.
        if (workflowId.isBlank() || runId.isBlank()) return null
        return PromptRewriteCreateResult(workflowId, runId)
    }

    /**
     * 查询提示词改写结果（单次轮询）
     * @return 改写结果列表，失败时返回 null
     */
    suspend fun pollPromptRewrite(workflowId: String, runId: String): List<PromptRewriteItem>? {
        // Performs one poll only. Callers repeat it with the ids from createPromptRewrite until
        // they get a usable list.
        val params = mapOf("workflow_id" to workflowId, "run_id" to runId)
        val response = apiClient.getAsync("/api/v1/muse/prompt/rewrite/get", params)
        val json = response.body as? JSONObject ?: return null
        if (!response.success || json.optInt("code", -1) != 0) return null
        val data = json.optJSONObject("data") ?: return null
        // A missing list gives null, while a present but empty list gives an empty result. Callers
        // can therefore tell "failed" apart from "nothing yet".
        val list = data.optJSONArray("list") ?: return null
        val result = mutableListOf<PromptRewriteItem>()
        for (i in 0 until list.length()) {
            val item = list.optJSONObject(i) ?: continue
            result.add(PromptRewriteItem(title = item.optString("title"), prompt = item.optString("prompt")))
        }
        return result
    }

    /**
     * 查询素材状态
     * @param assetId 素材 ID
     * @return 包含审核状态的结果
     */
    suspend fun queryAssetReady(assetId: String): GenerationAssetReadyResult {
        // A blank id returns a failure message with the result's default fields, without a
        // request.
        if (assetId.isBlank()) return GenerationAssetReadyResult(message = "图片上传失败，请重新选择图片")
        // A numeric id is sent as a Long and anything else as the original string. For example,
        // "123" is sent as 123L and "a1" as "a1".
        val params = mapOf("asset_id" to (assetId.toLongOrNull() ?: assetId))
        val response = apiClient.getAsync("/api/v1/assets/get", params)
        val json = response.body as? JSONObject
        // For transport failures or non-JSON bodies, shouldRetry is false, and the message falls
        // back to a default when the error text is missing or blank.
        if (!response.success || json == null) return GenerationAssetReadyResult(assetId = assetId, message = response.error?.message?.ifBlank { "图片状态查询失败" } ?: "图片状态查询失败", shouldRetry = false)
        // A nonzero code uses the server's message, or the default when it is blank, and also
        // disables retry.
        if (json.optInt("code", -1) != 0) return GenerationAssetReadyResult(assetId = assetId, message = json.optString("message").ifBlank { "图片状态查询失败" }, shouldRetry = false)
        val data = json.optJSONObject("data")
        val rawStatus = data?.optString("status")?.trim() ?: ""
        // The prefix is stripped only for matching, so "ASSET_STATUS_READY" matches "READY". The
        // result still carries rawStatus unchanged.
        val status = rawStatus.removePrefix("ASSET_STATUS_")
        val rejectReason = data?.optString("audit_reject_reason")?.trim() ?: ""
        // The server's id is preferred when it is non-blank; otherwise the requested id is echoed
        // back.
        val resolvedAssetId = data?.optStringByKeys("asset_id", "id")?.takeIf { it.isNotBlank() } ?: assetId
        // The first URL found in this key order becomes the image URL, but it is only used for
        // READY.
        val cdnUrl = data?.optStringByKeys("cdn_url", "watermarked_cdn_url", "preview_cdn_url", "url", "cover_image_url", "cover_url") ?: ""
        // READY succeeds. IN_REVIEW asks for a retry. REJECTED stops with the server reason or a
        // default. An empty status, which includes a missing data object, and any unknown status
        // both report "processing" and ask for a retry.
        return when (status) {
            "READY" -> GenerationAssetReadyResult(success = true, assetId = resolvedAssetId, imageUrl = cdnUrl, status = rawStatus)
            "IN_REVIEW" -> GenerationAssetReadyResult(success = false, assetId = resolvedAssetId, status = rawStatus, message = "参考图审核中", shouldRetry = true)
            "REJECTED" -> GenerationAssetReadyResult(success = false, assetId = resolvedAssetId, status = rawStatus, message = rejectReason.ifBlank { "参考图未通过审核，请更换后重试" }, shouldRetry = false)
            "" -> GenerationAssetReadyResult(success = false, assetId = resolvedAssetId, status = rawStatus, message = "参考图处理中，请稍后重试", shouldRetry = true)
            else -> GenerationAssetReadyResult(success = false, assetId = resolvedAssetId, status = rawStatus, message = "参考图处理中，请稍后重试", shouldRetry = true)
        }
    }

    // ===================== 语音识别相关 =====================

    data class ASRTempCredentials(
        val appId: String,
        val secretId: String,
        val secretKey: String,
        val token: String,
        val expiredTime: Long,
        val startTime: Long,
        val fromCache: Boolean,
    )

    /**
     * The method first tries the locally cached credentials and only calls the backend when none
     * are valid. Without a bridgeModule, both the cache read and the cache write are skipped and
     * every call goes to the network.
     */
    suspend fun fetchASRTempCredentials(): ASRTempCredentials? {
        // 先查本地缓存
        bridgeModule?.let { bm ->
            val raw = (PagerManager.getPager(bm.pagerId)
                .acquireModule<SharedPreferencesModule>("KRSharedPreferencesModule"))
                .getString("asr_temp_credentials")
            // An empty stored string means nothing has been cached yet.
            if (raw.isNotEmpty()) {
                try {
                    val obj = JSONObject(raw)
                    // expired_time is in seconds, while currentTimeStamp is divided by 1000 to
                    // match. With exp = 5000, now = 4999 is still valid but now = 5000 is expired,
                    // because the check is strict. A missing expiry reads as 0 and is never valid.
                    val exp = obj.optDouble("expired_time", 0.0).toLong()
                    val now = bm.currentTimeStamp() / 1000
                    if (exp > 0 && now < exp) {
                        println("[voice] ASR temp credentials loaded from local cache, still valid until $exp")
                        // fromCache is true here to mark credentials served from local storage.
                        return ASRTempCredentials(
                            appId = obj.optString("app_id"),
                            secretId = obj.optString("tmp_secret_id"),
                            secretKey = obj.optString("tmp_secret_key"),
                            token = obj.optString("token"),
                            expiredTime = exp,
                            startTime = obj.optDouble("start_time", 0.0).toLong(),
                            fromCache = true,
                        )
                    }
                    // Reached only for expired or zero-expiry entries; control then falls through
                    // to the network request.
                    println("[voice] ASR temp credentials cache expired (now=${now}s, expired=${exp}s), fetching new ones")
                } catch (e: Exception) {
                    // A corrupt cached value is logged and ignored, and a fresh set is fetched.
                    println("[voice] Failed to parse cached ASR credentials: ${e.message}")
                }
            }
        }

        // 调用后端接口
        val payload = JSONObject().apply {
            // Asks for credentials valid for 3600 seconds.
            put("duration_seconds", 3600) // 1小时有效期
        }
        val response = apiClient.postAsync("/api/v1/muse/asr/temp-credentials/create", payload)
        val json = response.body as? JSONObject ?: return null
        /**
         * The body must already be a JSON object to reach this point, so the log line can read its
         * message. A non-object body returns null earlier without logging.
         */
        if (!response.success || json.optInt("code", -1) != 0) {
            println("[voice] fetchASRTempCredentials failed: ${json.optString("message")}")
            return null
        }
        val data = json.optJSONObject("data") ?: return null
        /**
         * Here fromCache reflects the server's own from_cache flag equal to 1, not the local
         * cache.
         */
        val credentials = ASRTempCredentials(
            appId = data.optString("app_id"),
            secretId = data.optString("tmp_secret_id"),
            secretKey = data.optString("tmp_secret_key"),
            token = data.optString("token"),
            expiredTime = data.optDouble("expired_time", 0.0).toLong(),
            startTime = data.optDouble("start_time", 0.0).toLong(),
            fromCache = data.optInt("from_cache", 0) == 1,
        )

        // 写入本地缓存
        bridgeModule?.let { bm ->
            try {
                // Stores the same keys the cache read at the top of this method expects.
                // from_cache is not stored, because reads from this cache always set fromCache to
                // true.
                val credObj = JSONObject().apply {
                    put("app_id", credentials.appId)
                    put("tmp_secret_id", credentials.secretId)
                    put("tmp_secret_key", credentials.secretKey)
                    put("token", credentials.token)
                    // Stored as a long, but read back with optDouble and truncated, which gives
                    // the same whole-second value.
                    put("expired_time", credentials.expiredTime)
                    put("start_time", credentials.startTime)
                }
                (PagerManager.getPager(bm.pagerId)
                    .acquireModule<SharedPreferencesModule>("KRSharedPreferencesModule"))
                    .setString("asr_temp_credentials", credObj.toString())
                // After writing, the next call within the expiry window is served from this entry.
                println("[voice] ASR temp credentials cached locally, expires at ${credentials.expiredTime}")
            } catch (e: Exception) {
                // A cache write failure is only logged. The fetched credentials are still
                // returned.
                println("[voice] Failed to cache ASR credentials: ${e.message}")
            }
        }

        /**
         * Fresh credentials are returned whether or not caching succeeded.
         */
        return credentials
    }

    /**
     * 创建提示词改写数据
     * @param workflowId 改写工作流 ID
     * @param runId 工作流运行 ID
     */
    data class PromptRewriteCreateResult(val workflowId: String, val runId: String)

    /**
     * 提示词改写结果项
     */
    data class PromptRewriteItem(val title: String, val prompt: String)

    /**
     * 发起创建生成任务请求
     */
    suspend fun createTask(payload: JSONObject): GenerationSubmitResult {
        /**
         * The payload is posted as given. Building it is left to the caller.
         */
        val response = apiClient.postAsync("/api/v1/tasks/create", payload)
        val json = response.body as? JSONObject
        /**
         * For transport failures or non-JSON bodies, success stays false and the message falls
         * back to a default when missing or blank.
         */
        if (!response.success || json == null) {
            return GenerationSubmitResult(
                message = response.error?.message?.ifBlank { "生成失败，请稍后重试" } ?: "生成失败，请稍后重试"
            )
        }

        val code = json.optInt("code", -1)
        /**
         * A nonzero server code is passed back as errorCode with the server's message, so callers
         * can react to specific codes.
         */
        if (code != 0) {
            return GenerationSubmitResult(
                message = json.optString("message").ifBlank { "生成失败，请稍后重试" },
                errorCode = code
            )
        }
        /**
         * A zero code counts as success even without a data object, in which case taskId is an
         * empty string.
         */
        val data = json.optJSONObject("data")
        return GenerationSubmitResult(
            success = true,
            taskId = data?.optString("task_id").orEmpty()
        )
    }

    // ===================== 内部实现 =====================

    private suspend fun loadInspirationData(assetId: String): GenerationInitialData? {
        // The asset id is passed as a query parameter to the recommend endpoint.
        val params = mapOf("asset_id" to assetId)
        val response = apiClient.getAsync("/api/v1/assets/recommend/get", params)
        val json = response.body as? JSONObject ?: return null
        if (!response.success || json.optInt("code", -1) != 0) return null
        val data = json.optJSONObject("data") ?: return null
        val extra = data.optJSONObject("extra")
        // A video asset_type forces task type 49. Any other asset type leaves it null, so only the
        // payload's own task type is available.
        val taskType = if (data.optString("asset_type") == "ASSET_TYPE_VIDEO") 49 else null
        // The sub type comes from extra, and a missing extra gives null.
        val taskSubType = resolveTaskSubType(extra?.opt("task_sub_type"))
        // payload_info may be an object or serialized text. parsePayload accepts either through
        // parseBridgeJson.
        val payloadRaw = extra?.opt("payload_info")
        return GenerationInitialData(
            payload = parsePayload(payloadRaw),
            taskType = taskType,
            taskSubType = taskSubType,
            assetType = data.optString("asset_type"),
        )
    }

    /**
     * Reads a previous task so its settings can refill the form.
     */
    private suspend fun loadTaskData(taskId: String): GenerationInitialData? {
        val params = mapOf("task_id" to taskId)
        val response = apiClient.getAsync("/api/v1/tasks/get", params)
        val json = response.body as? JSONObject ?: return null
        if (!response.success || json.optInt("code", -1) != 0) return null
        val data = json.optJSONObject("data") ?: return null
        val payloadRaw = data.opt("payload_info")
        // Zero or negative values become null. A missing task_type reads as 0 and gives null. The
        // sub type here is read from sub_task_type, not task_sub_type.
        val taskType = data.optInt("task_type", 0).takeIf { it > 0 }
        val taskSubType = data.optInt("sub_task_type", 0).takeIf { it > 0 }
        return GenerationInitialData(
            payload = parsePayload(payloadRaw),
            taskType = taskType,
            taskSubType = taskSubType,
        )
    }

    /**
     * Converts raw payload data into GenerationPayloadInfo. Each field is taken from the first
     * candidate object that has a usable value, so top-level keys win over nested ones. A raw
     * value that parseBridgeJson cannot read gives null.
     */
    private fun parsePayload(raw: Any?): GenerationPayloadInfo? {
        val json = parseBridgeJson(raw) ?: return null
        // The candidate order set by payloadCandidates decides precedence for every lookup below.
        val candidates = payloadCandidates(json)
        // The first non-empty refer_images array wins, so an empty top-level array does not hide a
        // nested one.
        val referImages = candidates.firstPayloadArray("refer_images") ?: JSONArray()
        val sourceImages = mutableListOf<String>()
        val sourceArr = candidates.firstPayloadArray("source_image_urls") ?: JSONArray()
        for (i in 0 until sourceArr.length()) {
            val value = sourceArr.optString(i, "")
            // Blank entries and duplicates are skipped while first-seen order is kept. For
            // example, ["a","","a","b"] becomes ["a","b"].
            if (value.isNotBlank() && value !in sourceImages) sourceImages.add(value)
        }
        val variableImages = parseVariableImages(candidates)

        // The main payload is the first candidate with any id key, so a top-level id takes
        // precedence over one in payload_info.
        val mainPayload = candidates.firstOrNull {
            it.payloadStringByKeys("resource_id", "asset_id", "id").isNotEmpty()
        }
        val mainResourceId = mainPayload?.payloadStringByKeys("resource_id", "asset_id", "id").orEmpty()
        val images = referImages.toGenerationReferImages()
        // 主素材不在参考图列表中时追加到末尾
        if (mainResourceId.isNotEmpty() && images.none { it.resourceId == mainResourceId }) {
            // Reached only when the main id is missing from the refer images. resource_type is
            // kept both as text and as the raw value.
            val resourceTypeValue = mainPayload?.opt("resource_type")
            val resourceType = resourceTypeValue?.toString() ?: ""
            // The cast to MutableList relies on toGenerationReferImages building its list with
            // mutableListOf.
            val url = mainPayload?.payloadStringByKeys("url", "cdn_url", "cdnUrl", "image_url", "imageUrl", "resource_url", "resourceUrl").orEmpty()
            (images as MutableList).add(GenerationReferImage(mainResourceId, resourceType, resourceTypeValue, url))
        }
        // Raw values are kept so the result carries both the resolved numbers and the original
        // text.
        val taskTypeRaw = candidates.payloadAnyByKey("task_type")
        val taskSubTypeRaw = candidates.payloadAnyByKey("task_sub_type")
        val aspectRatioRaw = candidates.payloadAnyByKey("aspect_ratio")

        // Width and height fall back from target_width and target_height to width and height. The
        // prompt has its auto-reference prefix removed by stripAutoReferencePromptPrefix.
        // aspect_ratio is returned both as a positive integer and as its raw value.
        return GenerationPayloadInfo(
            prompt = stripAutoReferencePromptPrefix(candidates.payloadStringByKeys("prompt")),
            generateNum = candidates.payloadIntByKeys("generate_num"),
            model = candidates.payloadStringByKeys("model"),
            targetHeight = candidates.payloadIntByKeys("target_height", "height"),
            targetWidth = candidates.payloadIntByKeys("target_width", "width"),
            referImages = images,
            resourceUrl = candidates.payloadStringByKeys("url", "cdn_url", "cdnUrl", "image_url", "imageUrl", "resource_url", "resourceUrl"),
            sourceImageUrls = sourceImages,
            taskType = resolveTaskType(taskTypeRaw),
            taskSubType = resolveTaskSubType(taskSubTypeRaw),
            rawTaskType = taskTypeRaw.payloadRawValue(),
            rawTaskSubType = taskSubTypeRaw.payloadRawValue(),
            duration = candidates.payloadIntByKeys("duration"),
            aspectRatio = candidates.payloadIntByKeys("aspect_ratio"),
            rawAspectRatio = aspectRatioRaw,
            variableImages = variableImages,
            nineGridType = candidates.payloadStringByKeys("nine_grid_type").trim(),
            posterStyle = candidates.payloadStringByKeys("user_style"),
        )
    }

    /**
     * Entries that are not objects are skipped. resourceId may be empty when no id key is present.
     * Only url and cdn_url are checked for the URL, a shorter key list than the one used for
     * variable images.
     */
    private fun JSONArray.toGenerationReferImages(): List<GenerationReferImage> {
        val list = mutableListOf<GenerationReferImage>()
        for (i in 0 until length()) {
            val item = optJSONObject(i) ?: continue
            val resourceTypeValue = item.opt("resource_type")
            val resourceType = resourceTypeValue?.toString() ?: ""
            list.add(
                GenerationReferImage(
                    resourceId = item.optStringByKeys("resource_id", "asset_id", "id"),
                    resourceType = resourceType,
                    rawResourceType = resourceTypeValue,
                    url = item.optStringByKeys("url", "cdn_url")
                )
            )
        }
        return list
    }

    /**
     * Candidates are built in this order: the root, payload_info, payload_info.payload, payload,
     * payload.payload_info. Null entries are skipped.
     */
    private fun payloadCandidates(json: JSONObject): List<JSONObject> {
        val result = mutableListOf<JSONObject>()
        fun add(value: JSONObject?) {
            // Duplicates are detected by identity, not equality, so two equal but separate objects
            // both stay.
            if (value != null && result.none { it === value }) result.add(value)
        }
        val dataPayloadInfo = json.optJSONObject("payload_info")
        add(json)
        add(dataPayloadInfo)
        add(dataPayloadInfo?.optJSONObject("payload"))
        val legacyPayload = json.optJSONObject("payload")
        add(legacyPayload)
        add(legacyPayload?.optJSONObject("payload_info"))
        return result
    }

    /**
     * Empty arrays are skipped. If the root has refer_images [] and payload_info has [x], the
     * second one is returned.
     */
    private fun List<JSONObject>.firstPayloadArray(key: String): JSONArray? {
        for (candidate in this) {
            val arr = candidate.optJSONArray(key) ?: continue
            if (arr.length() > 0) return arr
        }
        return null
    }

    /**
     * Skips null values and values whose text is blank, and returns the first other value
     * unconverted.
     */
    private fun List<JSONObject>.payloadAnyByKey(key: String): Any? {
        for (candidate in this) {
            val value = candidate.opt(key)
            if (value != null && value.toString().isNotBlank()) return value
        }
        return null
    }

    /**
     * Both null and the literal text "null" become an empty string.
     */
    private fun Any?.payloadRawValue(): String = (this?.toString() ?: "").let { if (it == "null") "" else it }

    /**
     * Returns the first non-blank value across candidates, trying every key on one candidate
     * before moving to the next.
     */
    private fun List<JSONObject>.payloadStringByKeys(vararg keys: String): String {
        for (candidate in this) {
            val value = candidate.payloadStringByKeys(*keys)
            if (value.isNotBlank()) return value
        }
        return ""
    }

    /**
     * Keys are tried in the given order. The literal text "null" is treated as missing, like a
     * blank value.
     */
    private fun JSONObject.payloadStringByKeys(vararg keys: String): String {
        for (key in keys) {
            val value = optString(key, "")
            if (value.isNotBlank() && value != "null") return value
        }
        return ""
    }

    /**
     * Lookup is candidate-major. If the root has width 720 and payload_info has target_width 1080,
     * the result is 720, because every key is tried on the root first. Values of 0 or below count
     * as missing.
     */
    private fun List<JSONObject>.payloadIntByKeys(vararg keys: String): Int? {
        for (candidate in this) {
            for (key in keys) {
                val value = candidate.optInt(key, 0)
                if (value > 0) return value
            }
        }
        return null
    }

    /**
     * Returns images from the first candidate whose variable object yields at least one image
     * entry. Otherwise the result is empty.
     */
    private fun parseVariableImages(candidates: List<JSONObject>): List<GenerationReferImage> {
        for (candidate in candidates) {
            val variable = candidate.optJSONObject("variable") ?: continue
            val result = parseVariableImages(variable)
            if (result.isNotEmpty()) return result
        }
        return emptyList()
    }

    /**
     * Each object value of variable is read as an image. Non-object values and entries whose
     * resource type is not the image variable type are dropped. Output order follows keys()
     * iteration.
     */
    private fun parseVariableImages(variable: JSONObject): List<GenerationReferImage> {
        val result = mutableListOf<GenerationReferImage>()
        val keys = variable.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val item = variable.optJSONObject(key) ?: continue
            val resourceTypeValue = item.opt("resource_type")
            val resourceType = resourceTypeValue?.toString() ?: ""
            val image = GenerationReferImage(
                resourceId = item.optStringByKeys("resource_id", "asset_id", "id"),
                resourceType = resourceType,
                rawResourceType = resourceTypeValue,
                url = item.optStringByKeys("url", "cdn_url", "cdnUrl", "image_url", "imageUrl", "resource_url", "resourceUrl")
            )
            if (image.isImageVariableResourceType()) {
                result.add(image)
            }
        }
        return result
    }

    /**
     * The raw value is checked first. When it is null, the comparison falls back to resourceType,
     * which is then empty and never matches.
     */
    private fun GenerationReferImage.isImageVariableResourceType(): Boolean {
        val value = rawResourceType?.toString() ?: resourceType
        return value == "I2V_VARIABLE_TYPE_IMAGE"
    }

    /**
     * For a Number, TaskTypeMapping is tried on its text first, then the positive integer itself.
     * Strings and other values go only through taskTypeStrToNum.
     */
    private fun resolveTaskType(raw: Any?): Int? {
        if (raw == null) return null
        if (raw is Number) {
            return TaskTypeMapping.taskTypeStrToNum(raw.toString()) ?: raw.toInt().takeIf { it > 0 }
        }
        if (raw is String) {
            return TaskTypeMapping.taskTypeStrToNum(raw)
        }
        return TaskTypeMapping.taskTypeStrToNum(raw.toString())
    }

    /**
     * Unlike resolveTaskType, a positive Number is used directly without TaskTypeMapping. Zero and
     * negative values give null, and strings are mapped through taskSubTypeStrToNum.
     */
    private fun resolveTaskSubType(raw: Any?): Int? {
        if (raw == null) return null
        if (raw is Number) {
            return raw.toInt().takeIf { it > 0 }
        }
        if (raw is String) {
            return TaskTypeMapping.taskSubTypeStrToNum(raw)
        }
        return TaskTypeMapping.taskSubTypeStrToNum(raw.toString())
    }
}
