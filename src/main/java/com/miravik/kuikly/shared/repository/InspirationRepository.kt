/*
 * Wraps the ApiClient calls behind the inspiration, ranking, template-ranking, tag, detail and
 * share-link screens, and turns their JSON replies into model objects. Callback methods send a get
 * or post and hand the ApiResponse to a private parse helper, which calls onResult once on every
 * branch it reaches. The suspend methods use postAsync or getAsync and return a result object, a
 * value or null. Failures become empty lists, null or responses with code -1 and the requested
 * page info, so most callers never need to catch. The only state is the shared Json decoder, apart
 * from the template ranking path, which also writes the requested page index into the pager's
 * SharedPreferencesModule.
 */
package com.miravik.kuikly.shared.repository

import com.miravik.kuikly.shared.api.ApiClient
import com.miravik.kuikly.shared.api.ApiResponse
import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.model.AssetForwardBody
import com.miravik.kuikly.shared.model.IndustryItem
import com.miravik.kuikly.shared.model.IndustryListApiBody
import com.miravik.kuikly.shared.model.InspirationAsset
import com.miravik.kuikly.shared.model.InspirationGetApiBody
import com.miravik.kuikly.shared.model.InspirationListApiBody
import com.miravik.kuikly.shared.model.InspirationListResponse
import com.miravik.kuikly.shared.model.MaterialDetailData
import com.miravik.kuikly.shared.model.MaterialDetailResponse
import com.miravik.kuikly.shared.model.PageInfo
import com.miravik.kuikly.shared.model.RankingItem
import com.miravik.kuikly.shared.model.RankingListApiBody
import com.miravik.kuikly.shared.model.RankingListResponse
import com.miravik.kuikly.shared.model.RankingPageInfo
import com.miravik.kuikly.shared.model.TemplateIndustryTag
import com.miravik.kuikly.shared.model.TemplateIndustryTagsApiBody
import com.miravik.kuikly.shared.model.TemplateRankingListApiBody
import com.miravik.kuikly.shared.model.TemplateRankingListResponse
import com.tencent.kuikly.core.manager.PagerManager
import com.tencent.kuikly.core.module.SharedPreferencesModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlinx.serialization.json.Json

/**
 * 灵感管理Repository
 * 负责从API获取灵感数据并解析
 */
class InspirationRepository(
    private val apiClient: ApiClient
) {

    /**
     * The decoder is shared by every decodeFromString call in this class. ignoreUnknownKeys lets
     * extra server fields pass, isLenient accepts relaxed JSON syntax, and coerceInputValues makes
     * a null or unknown enum value fall back to the property default where one exists, instead of
     * failing the whole decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    /**
     * Decodes a locally cached JSON array of InspirationAsset. Null, blank or malformed input all
     * give an empty list, and the decode error is only logged, so a corrupt cache reads as "no
     * cached items" and is never thrown.
     */
    fun decodeInspirations(rawJson: String?): List<InspirationAsset> {
        if (rawJson.isNullOrBlank()) {
            return emptyList()
        }
        return runCatching {
            json.decodeFromString<List<InspirationAsset>>(rawJson)
        }.onFailure {
            println("[InspirationRepository] 解析本地灵感缓存失败: ${it.message}")
        }.getOrDefault(emptyList())
    }

    /**
     * Builds the ranking collect update body. The boolean collect becomes one of two preference
     * strings, so collect=true sends "USER_PREFERENCE_COLLECT" and false sends
     * "USER_PREFERENCE_NONE". The user id goes through putIdValue, so numeric ids are sent as JSON
     * numbers.
     */
    fun buildRankingCollectRequestBody(request: RankingCollectRequest): JSONObject {
        return JSONObject().apply {
            put("ranking_id", request.rankingId)
            put("creative_type", request.creativeType)
            put(
                "preference",
                if (request.collect) "USER_PREFERENCE_COLLECT" else "USER_PREFERENCE_NONE"
            )
            put("day_aggregation", request.dayAggregation)
            put("date", request.date)
            // For example, userId " 12345 " is trimmed and sent as the number 12345, while "u-12"
            // is sent as the string "u-12".
            putIdValue(
                obj = this,
                key = "user_id",
                value = request.userId
            )
        }
    }

    /**
     * The result always echoes request.collect, whatever the outcome. success is true only when
     * the transport succeeded, the body is a JSONObject and that body carries code 0, so an HTTP
     * success with a business error still reports false together with the server code and message.
     */
    suspend fun setRankingCollect(request: RankingCollectRequest): RankingCollectResult {
        val requestBody = buildRankingCollectRequestBody(request)
        println(
            "[InspirationRepository] 收藏请求: rankingId=${request.rankingId}, creativeType=${request.creativeType}, collect=${request.collect}"
        )

        val response = apiClient.postAsync(
            path = "/api/v1/inspiration/ranking_collect/update",
            body = requestBody,
            null
        )
        // The cast assumes the client delivers either a JSONObject body or null.
        val responseJson = response.body as JSONObject?
        if (response.success && responseJson != null) {
            // A missing "code" field defaults to -1, so a reply without a code counts as a
            // business failure and not as success.
            val code = responseJson.optInt("code", -1)
            val message = responseJson.optString("message", "")
            val success = code == 0
            if (success) {
                println(
                    "[InspirationRepository] ✅ 收藏请求成功: rankingId=${request.rankingId}, collect=${request.collect}"
                )
            } else {
                println("[InspirationRepository] ❌ 收藏业务失败: code=$code, message=$message")
            }
            return RankingCollectResult(
                success = success,
                code = code,
                message = message,
                collect = request.collect
            )
        }

        // This is reached on transport failure or an empty body. The code comes from
        // response.error, or -1 if that is absent, and the message falls back to a fixed text, so
        // the caller always gets a non-empty message.
        val errorMessage = response.error?.message ?: "收藏请求失败"
        println("[InspirationRepository] ❌ 收藏请求失败: $errorMessage")
        return RankingCollectResult(
            success = false,
            code = response.error?.code ?: -1,
            message = errorMessage,
            collect = request.collect
        )
    }

    /**
     * Trims the value and sends it as a Long when it parses, otherwise as the trimmed string. For
     * example, "007" becomes the number 7 (leading zeros are lost), and a digit string too large
     * for Long stays a string.
     */
    private fun putIdValue(obj: JSONObject, key: String, value: String) {
        val normalized = value.trim()
        val longValue = normalized.toLongOrNull()
        if (longValue != null) {
            obj.put(key, longValue)
        } else {
            obj.put(key, normalized)
        }
    }

    /**
     * 获取灵感数据列表（分页）
     * @param page 页码
     * @param pageSize 每页数量
     * @param assetTypes 资产类型数组
     * @param sourceType 来源类型
     * @param onResult 结果回调
     */
    fun getInspirations(
        page: Int,
        pageSize: Int,
        assetTypes: List<Int>,
        sourceType: Int,
        onResult: (InspirationListResponse) -> Unit
    ) {
        // asset_types is a list and page is a nested map of num and size. Both are handed
        // unchanged to apiClient.get as params, so how they are encoded into the GET request is up
        // to ApiClient.
        val requestBody = mutableMapOf<String, Any?>(
            "asset_types" to assetTypes,
            "page" to mapOf("num" to page, "size" to pageSize),
            "source_type" to sourceType
        )
        
        println("[InspirationRepository] 请求参数: page=$page, pageSize=$pageSize, assetTypes=$assetTypes, sourceType=$sourceType")
        // A successful transport goes to parseInspirationListResponse. A transport error builds an
        // empty response that still carries the requested page and pageSize with zero totals, so
        // paging UI can read pageInfo without null checks.
        apiClient.get(
            path = "/api/v1/assets/recommend/list",
            params = requestBody,
            null,
            onSuccess = { response ->
                parseInspirationListResponse(response, page, pageSize, onResult)
            },
            onError = { error ->
                val errorMsg = error.message ?: "网络请求失败"
                println("[InspirationRepository] ❌ 请求失败: $errorMsg")
                onResult(InspirationListResponse(
                    code = error.code ?: -1,
                    message = errorMsg,
                    data = emptyList(),
                    pageInfo = PageInfo(page = page, pageSize = pageSize, total = 0, totalPages = 0),
                    traceId = ""
                ))
            }
        )
    }

    /**
     * 解析灵感列表响应
     */
    private fun parseInspirationListResponse(
        response: ApiResponse,
        requestPage: Int,
        requestPageSize: Int,
        onResult: (InspirationListResponse) -> Unit
    ) {
        // The body code and message are read up front only as fallbacks for the failure branch
        // below. Both default to -1 and "" when the body or the field is missing.
        val responseJson = response.body as JSONObject?
        val code = responseJson?.optInt("code", -1) ?: -1
        val message = responseJson?.optString("message", "") ?: ""

        // response.body is the same object as responseJson, so this checks for a non-null JSON
        // body alongside transport success.
        if (response.success && response.body != null) {
            try {
                val jsonString = (response.body as JSONObject).toString()
                val apiResponse = json.decodeFromString<InspirationListApiBody>(jsonString)
                // If the server omits pageInfo, the request's own page and pageSize are echoed
                // back with total and totalPages set to 0.
                val finalPageInfo = apiResponse.pageInfo ?: PageInfo(
                    page = requestPage,
                    pageSize = requestPageSize,
                    total = 0,
                    totalPages = 0
                )
                
                println("[InspirationRepository] ✅ 解析成功，共 ${apiResponse.data.size} 条数据")
                // The API code and message are passed through unchanged. A non-zero business code
                // that still decodes therefore arrives here with whatever data the body held, and
                // callers must check code themselves.
                onResult(InspirationListResponse(
                    code = apiResponse.code,
                    message = apiResponse.message,
                    data = apiResponse.data,
                    pageInfo = finalPageInfo,
                    traceId = apiResponse.traceId
                ))
            } catch (e: Exception) {
                println("[InspirationRepository] ❌ 解析异常: ${e.message}")
                e.printStackTrace()
                // A decode failure is reported as code -1 with the exception message after a fixed
                // prefix, an empty list and the requested paging.
                onResult(InspirationListResponse(
                    code = -1,
                    message = "解析异常: ${e.message}",
                    data = emptyList(),
                    pageInfo = PageInfo(page = requestPage, pageSize = requestPageSize, total = 0, totalPages = 0),
                    traceId = ""
                ))
            }
        } else {
            // The transport error message is preferred, falling back to the body's message. The
            // code falls back the same way from response.error to the body code and then to -1.
            val errorMsg = response.error?.message ?: message
            println("[InspirationRepository] ❌ 请求失败: $errorMsg")
            onResult(InspirationListResponse(
                code = response.error?.code ?: code,
                message = errorMsg,
                data = emptyList(),
                pageInfo = PageInfo(page = requestPage, pageSize = requestPageSize, total = 0, totalPages = 0),
                traceId = ""
            ))
        }
    }

    /**
     * 获取灵感详情
     * @param assetId 灵感ID
     * @param onResult 结果回调
     */
    private fun getInspirationAsset(
        assetId: String?,
        onResult: (InspirationAsset?) -> Unit
    ) {
        // asset_id may be null here, because the map accepts a nullable id and it is passed
        // through as is.
        val requestBody = mapOf("asset_id" to assetId)
        
        apiClient.get(
            path = "/api/v1/assets/recommend/get",
            params = requestBody,
            null,
            onSuccess = { response ->
                val jsonString = (response.body as JSONObject?)?.toString() ?: ""
                if (response.success && jsonString.isNotEmpty()) {
                    try {
                        val apiResponse = json.decodeFromString<InspirationGetApiBody>(jsonString)
                        onResult(apiResponse.data)
                    } catch (e: Exception) {
                        println("[InspirationRepository] 解析详情失败 assetId=$assetId: ${e.message}")
                        onResult(null)
                    }
                } else {
                    // Every failure path here reports null, and getInspirationsByIds silently
                    // leaves out ids that come back null.
                    onResult(null)
                }
            },
            onError = { _ ->
                onResult(null)
            }
        )
    }

    /**
     * 批量根据ID获取灵感详情
     * @param assetIds 灵感ID列表
     * @param onResult 结果回调
     */
    fun getInspirationsByIds(
        assetIds: List<String>,
        onResult: (List<InspirationAsset>) -> Unit
    ) {
        // An empty id list is answered right away through the callback, without any request.
        if (assetIds.isEmpty()) {
            onResult(emptyList())
            return
        }
        
        println("[InspirationRepository] 批量获取灵感: assetIds.size=${assetIds.size}")
        
        // results and index are local to this call and are captured by the nested fetchNext, so
        // concurrent batch calls do not share progress.
        val results = mutableListOf<InspirationAsset>()
        var index = 0
        
        // Fetches one id at a time: the next request starts only inside the callback of the
        // previous one. Results therefore keep input order, and at most one detail request per
        // batch is in flight. For example, ids ["a","b","c"] where "b" fails give [asset a, asset
        // c].
        fun fetchNext() {
            if (index >= assetIds.size) {
                println("[InspirationRepository] 批量获取完成: ${results.size} 条")
                onResult(results)
                return
            }
            
            val assetId = assetIds[index]
            getInspirationAsset(assetId) { asset ->
                if (asset != null) {
                    results.add(asset)
                }
                // index advances whether or not an asset came back, so a failing id is skipped
                // rather than retried, and the loop always ends after assetIds.size requests.
                index++
                fetchNext()
            }
        }
        
        fetchNext()
    }

    /**
     * 获取模板排行榜列表
     * @param templateType 模板类型
     * @param sortType 排序方式（为空时使用 AI_SORT_TYPE_POPULARITY_SCORE）
     * @param pageSize 每页数量
     * @param industryTags 行业标签列表
     * @param styleTags 风格标签列表
     * @param collect 是否收藏
     * @param onResult 结果回调
     */
    fun getTemplateRankingList(
        templateType: String?,
        sortType: String?,
        title: String?,
        pageIndex: Int,
        pageSize: Int,
        industryTags: List<String>?,
        styleTags: List<String>?,
        collect: Boolean?,
        uid: String?,
        accountId: String?,
        module: BridgeModule?,
        onResult: (TemplateRankingListResponse) -> Unit
    ) {
        // Optional fields are added only when non-null, and template_type, uid and account_id must
        // also be non-blank. title is added even when blank. Tag lists are sent whenever they are
        // non-null, so an empty list sends an empty array, unlike getRankingList, which leaves out
        // empty lists.
        val requestBody = JSONObject().apply {
            // 分页参数
            put("page_index", pageIndex)
            put("page_size", pageSize)

            // 模板类型筛选（可选）
            templateType?.let { if (it.isNotBlank()) put("template_type", it) }

            // 排序规则（可选，默认热度分）
            val safeSortType = sortType?.takeIf { it.isNotBlank() } ?: "AI_SORT_TYPE_POPULARITY_SCORE"
            // For example, sortType null or "  " sends AI_SORT_TYPE_POPULARITY_SCORE, while "X" is
            // sent as "X".
            put("sort_type", safeSortType)

            // 标题搜索关键字（可选）
            title?.let { put("title", it) }

            // 行业标签（可选，数组）
            industryTags?.let { tags ->
                val array = JSONArray()
                // Tags are copied in list order, and duplicates are kept.
                tags.forEach { array.put(it) }
                put("industry_tags", array)
            }

            // 风格标签（可选，数组）
            styleTags?.let { tags ->
                val array = JSONArray()
                tags.forEach { array.put(it) }
                put("style_tags", array)
            }

            // 是否收藏（可选）
            collect?.let { put("collect", it) }

            // 用户 uid（可选）
            uid?.let { if (it.isNotBlank()) put("uid", it) }

            // 广告主 accountId（可选）
            accountId?.let { if (it.isNotBlank()) put("account_id", it) }
        }
        
        println(
            "[InspirationRepository] 📤 模板排行榜请求: templateType=$templateType, sortType=$sortType, page=$pageIndex, pageSize=$pageSize, industryTags=${industryTags}, styleTags=${styleTags}, collect=$collect, title=$title, uid=$uid, accountId=$accountId"
        )
        // Only the success path passes templateType and module on, so only a decoded reply can
        // update the stored page index. A transport error leaves the stored value untouched.
        apiClient.post(
            path = "/muse/ranking/template/list",
            body = requestBody,
            null,
            onSuccess = { response ->
                println("[InspirationRepository] 📥 模板排行榜响应: success=${response.success}, code=${response.error?.code}")
                parseTemplateRankingResponse(response, pageIndex, pageSize, templateType, module, onResult)
            },
            onError = { error ->
                val errorMsg = error.message ?: "网络请求失败"
                println("[InspirationRepository] ❌ 模板排行榜请求失败: $errorMsg")
                onResult(TemplateRankingListResponse(
                    code = error.code ?: -1,
                    message = errorMsg,
                    items = emptyList(),
                    pageInfo = RankingPageInfo(
                        pageSize = pageSize,
                        pageIndex = pageIndex
                    )
                ))
            }
        )
    }

    /**
     * 解析模板排行榜响应
     */
    private fun parseTemplateRankingResponse(
        response: ApiResponse,
        requestPage: Int,
        requestPageSize: Int,
        templateType: String?,
        module: BridgeModule?,
        onResult: (TemplateRankingListResponse) -> Unit
    ) {
        // On a decoded reply it persists the requested page before calling onResult, so the stored
        // index is already updated when the callback runs. A decode exception skips persistence.
        val jsonObject = response.body as JSONObject?
        
        if (response.success && jsonObject != null) {
            try {
                val jsonString = jsonObject.toString()
                val apiResponse = json.decodeFromString<TemplateRankingListApiBody>(jsonString)
                
                // The server's pageInfo is used as is here, including its own pageIndex. Only a
                // missing pageInfo falls back to the requested page and size.
                val pageInfo = apiResponse.data?.pageInfo ?: RankingPageInfo(
                    pageSize = requestPageSize,
                    pageIndex = requestPage
                )
                
                // The stored page index is the requested page, not pageInfo.pageIndex, so the
                // saved value and the reported one can differ if the server answers with another
                // index.
                println("[InspirationRepository] ✅ 模板排行榜解析成功: ${apiResponse.data?.list?.size ?: 0} 条, page=${pageInfo.pageIndex}, pageSize=${pageInfo.pageSize}, hasNext=${pageInfo.hasNext}")

                // 持久化 pageIndex
                persistTemplatePageIndex(
                    templateType = templateType,
                    pageIndex = requestPage,
                    list = apiResponse.data?.list.orEmpty(),
                    module = module
                )

                // The items list falls back to empty when data or its list is absent, which
                // matches the empty list used for persistence just above.
                onResult(TemplateRankingListResponse(
                    code = apiResponse.code,
                    message = apiResponse.message,
                    items = apiResponse.data?.list ?: emptyList(),
                    pageInfo = pageInfo
                ))
            } catch (e: Exception) {
                println("[InspirationRepository] ❌ 模板排行榜解析异常: ${e.message}")
                e.printStackTrace()
                onResult(TemplateRankingListResponse(
                    code = -1,
                    message = "解析异常: ${e.message}",
                    items = emptyList(),
                    pageInfo = RankingPageInfo(
                        pageSize = requestPageSize,
                        pageIndex = requestPage
                    )
                ))
            }
        } else {
            // A null body without a transport error is reported as code -1 with a fixed message.
            val errorMsg = response.error?.message ?: "响应为空"
            println("[InspirationRepository] ❌ 模板排行榜响应异常: $errorMsg")
            onResult(TemplateRankingListResponse(
                code = response.error?.code ?: -1,
                message = errorMsg,
                items = emptyList(),
                pageInfo = RankingPageInfo(
                    pageSize = requestPageSize,
                    pageIndex = requestPage
                )
            ))
        }
    }

    /**
     * 持久化模板排行榜 pageIndex
     * key: miravik_tpl_page_index_{tabId}
     * value: 页码字符串；如果当前页返回空列表且 pageIndex > 1，重置为 1
     */
    private fun persistTemplatePageIndex(
        templateType: String?,
        pageIndex: Int,
        list: List<*>,
        module: BridgeModule?
    ) {
        // Without a BridgeModule there is no pager to reach, so nothing is stored and the call is
        // a no-op.
        if (module == null) return
        // A null or blank templateType shares one slot, so the key becomes
        // miravik_tpl_page_index_default.
        val tabId = templateType?.takeIf { it.isNotBlank() } ?: "default"

        // 持久化 pageIndex（key: miravik_tpl_page_index_{tabId}）
        val key = "miravik_tpl_page_index_$tabId"
        // An empty page past the first is taken to mean the stored position ran off the end, so
        // the key is reset to "1" instead of saving the empty page. For example, templateType
        // "video" with page 4 returning [] stores "1" under miravik_tpl_page_index_video.
        if (list.isEmpty() && pageIndex > 1) {
            println("[InspirationRepository] 🔄 模板排行榜 $tabId 返回空列表(page=$pageIndex)，重置 pageIndex 为 1")
            // The preferences module is looked up by name on the pager that owns module.pagerId,
            // on every write; nothing is cached between calls.
            PagerManager.getPager(module.pagerId)
                .acquireModule<SharedPreferencesModule>("KRSharedPreferencesModule")
                .setString(key, "1")
            println("[InspirationRepository] 💾 pageIndex 已重置: key=$key → 1")
            return
        }
        // Normal case: page 3 returning 20 items stores "3". Page 1 returning an empty list also
        // lands here and stores "1", because the reset branch needs pageIndex > 1.
        PagerManager.getPager(module.pagerId)
            .acquireModule<SharedPreferencesModule>("KRSharedPreferencesModule")
            .setString(key, pageIndex.toString())
        println("[InspirationRepository] 💾 pageIndex 已保存: key=$key → $pageIndex (items=${list.size})")
    }

    /**
     * 获取行业列表
     * @param onResult 结果回调
     */
    fun getIndustryList(onResult: (List<IndustryItem>) -> Unit) {
        println("[InspirationRepository] 请求行业列表")
        
        // Sent with no query params, because the industry list takes no filters.
        apiClient.get(
            path = "/api/v1/inspiration/industry/list",
            params = null,
            null,
            onSuccess = { response ->
                val jsonObject = response.body as JSONObject?
                if (response.success && jsonObject != null) {
                    try {
                        val jsonString = jsonObject.toString()
                        val apiResponse = json.decodeFromString<IndustryListApiBody>(jsonString)
                        
                        // 过滤：status 为 active 或 pre_deprecated 的才展示
                        val list = apiResponse.data?.industryList ?: emptyList()
                        // For example, statuses [active, deprecated, pre_deprecated, null] keep 2
                        // of 4 items, in their original order. Any other status, including null,
                        // is dropped.
                        val filtered = list.filter { it.status == "active" || it.status == "pre_deprecated" }
                        println("[InspirationRepository] ✅ 行业列表解析成功: ${filtered.size} 条（总数 ${list.size}）")
                        onResult(filtered)
                    } catch (e: Exception) {
                        println("[InspirationRepository] ❌ 行业列表解析异常: ${e.message}")
                        // Decode failures, transport failures and empty bodies all yield an empty
                        // list, so the caller cannot tell "no industries" from an error.
                        onResult(emptyList())
                    }
                } else {
                    println("[InspirationRepository] ❌ 行业列表请求失败")
                    onResult(emptyList())
                }
            },
            onError = { error ->
                println("[InspirationRepository] ❌ 行业列表请求失败: ${error.message}")
                onResult(emptyList())
            }
        )
    }
    /**
     * 获取排行榜列表
     * @param onResult 结果回调
     */
    fun getRankingList(
        collectEnabled: Boolean,
        creativeType: String,
        sortType: String = "STATS_SORT_TYPE_RANKING_COMPREHENSIVE_SCORE",
        pageIndex: Int = 1,
        pageSize: Int = 20,
        industryIds: List<String>? = null,
        placementGroupIds: List<Int>? = null,
        materialFormats: List<String>? = null,
        creativeTemplateIds: List<Int>? = null,
        isWxChannelsFeed: Boolean = false,
        collect: Boolean? = null,
        onResult: (RankingListResponse) -> Unit
    ) {
        // Paging and sort are always sent. Each id or format list is added only when it is
        // non-null and non-empty, so passing emptyList() is the same as passing null.
        val requestBody = JSONObject().apply {
            put("creative_type", creativeType)
            put("sort_type", sortType)
            put("date_range", 7) // 固定为 7 天
            put("page_index", pageIndex)
            put("page_size", pageSize)
            // The flag goes out as the integer 1 only when true. false leaves the field out, not
            // 0.
            if (isWxChannelsFeed) {
                put("is_wx_channels_feed", 1)
            }
            creativeTemplateIds?.let { ids ->
                if (ids.isNotEmpty()) {
                    val array = JSONArray()
                    ids.forEach { array.put(it) }
                    put("creative_template_id_list", array)
                }
            }
            industryIds?.let { ids ->
                if (ids.isNotEmpty()) {
                    val array = JSONArray()
                    ids.forEach { array.put(it) }
                    put("industry_id_list", array)
                }
            }
            placementGroupIds?.let { ids ->
                if (ids.isNotEmpty()) {
                    val array = JSONArray()
                    ids.forEach { array.put(it) }
                    put("placement_group_id_list", array)
                }
            }
            materialFormats?.let {
                if (it.isNotEmpty()) {
                    val array = JSONArray()
                    it.forEach { fmt -> array.put(fmt) }
                    put("material_format_list", array)
                }
            }
            // collect is sent only when collectEnabled is true and collect is non-null. For
            // example, collectEnabled=true with collect=null sends nothing, and
            // collectEnabled=false ignores collect=true.
            if (collectEnabled) {
                collect?.let { put("collect", it) }
            }
        }
        
        println("[InspirationRepository] 排行榜请求: path=/api/v1/inspiration/ranking_list/get, creativeType=$creativeType, page=$pageIndex")
        // Unlike the template ranking path, no page index is persisted here. Success and error
        // both resolve through onResult with the requested paging.
        apiClient.post(
            path = "/api/v1/inspiration/ranking_list/get",
            body = requestBody,
            null,
            onSuccess = { response ->
                parseRankingListResponse(response, pageIndex, pageSize, onResult)
            },
            onError = { error ->
                val errorMsg = error.message ?: "网络请求失败"
                println("[InspirationRepository] ❌ 排行榜请求失败: $errorMsg")
                onResult(RankingListResponse(
                    code = error.code ?: -1,
                    message = errorMsg,
                    items = emptyList(),
                    pageInfo = RankingPageInfo(
                        pageSize = pageSize,
                        pageIndex = pageIndex
                    )
                ))
            }
        )
    }

    /**
     * 解析排行榜响应
     */
    private fun parseRankingListResponse(
        response: ApiResponse,
        requestPage: Int,
        requestPageSize: Int,
        onResult: (RankingListResponse) -> Unit
    ) {
        val jsonObject = response.body as JSONObject?
        
        if (response.success && jsonObject != null) {
            try {
                val jsonString = jsonObject.toString()
                val apiResponse = json.decodeFromString<RankingListApiBody>(jsonString)
                
                // 更新 pageInfo 中的 pageIndex
                val rawPageInfo = apiResponse.data?.pageInfo
                // Copies the server pageInfo but overwrites pageIndex with the requested page,
                // keeping the other fields such as hasNext. For example, request page 3 with a
                // server pageIndex of 0 reports 3. The template ranking parser keeps the server
                // value instead.
                val pageInfo = rawPageInfo?.copy(pageIndex = requestPage) 
                    ?: RankingPageInfo(
                        pageSize = requestPageSize,
                        pageIndex = requestPage
                    )
                
                println("[InspirationRepository] ✅ 排行榜解析成功: ${apiResponse.data?.list?.size ?: 0} 条, page=${pageInfo.pageIndex}, hasNext=${pageInfo.hasNext}")
                onResult(RankingListResponse(
                    code = apiResponse.code,
                    message = apiResponse.message,
                    items = apiResponse.data?.list ?: emptyList(),
                    pageInfo = pageInfo
                ))
            } catch (e: Exception) {
                println("[InspirationRepository] ❌ 排行榜解析异常: ${e.message}")
                e.printStackTrace()
                onResult(RankingListResponse(
                    code = -1,
                    message = "解析异常: ${e.message}",
                    items = emptyList(),
                    pageInfo = RankingPageInfo(
                        pageSize = requestPageSize,
                        pageIndex = requestPage
                    )
                ))
            }
        } else {
            // A null body without a transport error is reported as code -1 with a fixed message
            // and empty items.
            val errorMsg = response.error?.message ?: "响应为空"
            println("[InspirationRepository] ❌ 排行榜响应异常: $errorMsg")
            onResult(RankingListResponse(
                code = response.error?.code ?: -1,
                message = errorMsg,
                items = emptyList(),
                pageInfo = RankingPageInfo(
                    pageSize = requestPageSize,
                    pageIndex = requestPage
                )
            ))
        }
    }

    /**
     * 获取模板行业标签列表
     * @param onResult 结果回调
     */
    fun getTemplateIndustryTags(onResult: (List<TemplateIndustryTag>) -> Unit) {
        println("[InspirationRepository] 请求模板行业标签")
        
        // A GET with no params. The reply's data field is decoded straight into the tag list.
        apiClient.get(
            path = "/muse/ranking/template/industry-tags",
            params = null,
            null,
            onSuccess = { response ->
                val jsonObject = response.body as JSONObject?
                if (response.success && jsonObject != null) {
                    try {
                        val jsonString = jsonObject.toString()
                        val apiResponse = json.decodeFromString<TemplateIndustryTagsApiBody>(jsonString)
                        // data is read as a non-null list, so a body whose data does not fit the
                        // list shape fails in decoding and goes to the catch branch as an empty
                        // list.
                        val tags = apiResponse.data
                        println("[InspirationRepository] ✅ 模板行业标签解析成功: ${tags.size} 条")
                        onResult(tags)
                    } catch (e: Exception) {
                        println("[InspirationRepository] ❌ 模板行业标签解析异常: ${e.message}")
                        onResult(emptyList())
                    }
                } else {
                    println("[InspirationRepository] ❌ 模板行业标签请求失败")
                    onResult(emptyList())
                }
            },
            onError = { error ->
                println("[InspirationRepository] ❌ 模板行业标签请求失败: ${error.message}")
                onResult(emptyList())
            }
        )
    }

    /**
     * 获取模板风格标签列表
     * @param templateType 模板类型
     * @param userId 用户 ID（用于 uid 和 account_id 参数）
     * @param onResult 结果回调
     */
    fun getTemplateStyleTags(
        templateType: String,
        userId: String,
        onResult: (List<TemplateIndustryTag>) -> Unit
    ) {
        // The same userId string is sent as both uid and account_id, as given, without the
        // trim-and-number conversion putIdValue applies to collect requests.
        val requestBody = JSONObject().apply {
            put("template_type", templateType)
            put("uid", userId)
            put("account_id", userId)
        }
        
        println("[InspirationRepository] 请求模板风格标签: templateType=$templateType")
        apiClient.post(
            path = "/muse/ranking/template/style-tags",
            body = requestBody,
            null,
            onSuccess = { response ->
                val jsonObject = response.body as JSONObject?
                if (response.success && jsonObject != null) {
                    try {
                        val jsonString = jsonObject.toString()
                        // Style tags are decoded with the same body type as industry tags, so both
                        // arrive to callers as TemplateIndustryTag lists.
                        val apiResponse = json.decodeFromString<TemplateIndustryTagsApiBody>(jsonString)
                        val tags = apiResponse.data
                        println("[InspirationRepository] ✅ 模板风格标签解析成功: ${tags.size} 条")
                        onResult(tags)
                    } catch (e: Exception) {
                        println("[InspirationRepository] ❌ 模板风格标签解析异常: ${e.message}")
                        onResult(emptyList())
                    }
                } else {
                    println("[InspirationRepository] ❌ 模板风格标签请求失败")
                    onResult(emptyList())
                }
            },
            onError = { error ->
                println("[InspirationRepository] ❌ 模板风格标签请求失败: ${error.message}")
                onResult(emptyList())
            }
        )
    }

    /**
     * 获取排行榜单条详情（suspend 版本）
     * @param item 排行榜列表项
     * @param collect 当前用户是否已收藏（enableCollect 开启时加入请求）
     * @return 素材详情数据，失败返回 null
     */
    suspend fun getRankingDetailSuspend(
        enableCollect: Boolean,
        item: RankingItem,
        collect: Boolean
    ): MaterialDetailData? {
        // The four item fields identify the ranking entry. collect is added as true only when both
        // enableCollect and collect hold, and it is never sent as false.
        val requestBody = JSONObject().apply {
            put("ranking_id", item.rankingId)
            put("creative_id", item.creativeId)
            put("creative_type", item.creativeType)
            put("ranking_date", item.rankingDate)
            // 根据收藏状态决定是否传递 collect=true
            if (enableCollect && collect) {
                put("collect", true)
            }
        }

        println(
            "[InspirationRepository] 排行榜详情请求(suspend): path=/api/v1/inspiration/ranking_detail/get, rankingId=${item.rankingId}, collect=${enableCollect && collect}"
        )

        val response = apiClient.postAsync(
            path = "/api/v1/inspiration/ranking_detail/get",
            body = requestBody,
            null
        )

        val responseJson = response.body as JSONObject?
        if (response.success && responseJson != null) {
            try {
                val jsonString = responseJson.toString()
                val parsed = json.decodeFromString<MaterialDetailResponse>(jsonString)
                // Data is returned only when the business code is 0 and data is present. A
                // business error, a decode failure and a transport failure all return null, so the
                // caller only sees "no detail".
                if (parsed.code == 0 && parsed.data != null) {
                    println("[InspirationRepository] ✅ 排行榜详情解析成功(suspend): rankingId=${parsed.data.rankingId}")
                    return parsed.data
                } else {
                    println(
                        "[InspirationRepository] ❌ 排行榜详情业务错误(suspend): code=${parsed.code}, msg=${parsed.message}"
                    )
                    return null
                }
            } catch (e: Exception) {
                println("[InspirationRepository] ❌ 排行榜详情解析异常(suspend): ${e.message}")
                e.printStackTrace()
                return null
            }
        } else {
            val errorMsg = response.error?.message ?: "响应为空"
            println("[InspirationRepository] ❌ 排行榜详情请求失败(suspend): $errorMsg")
            return null
        }
    }

    /**
     * 获取转发数据，解析 landing_query 还原 RankingItem 字段
     * @param shareKey 分享 key
     * @return 还原的 RankingItem，失败返回 null
     */
    suspend fun getForwardRankingData(shareKey: String?): RankingItem? {
        // Reverses createForwardLink: it fetches the stored forward record, parses its
        // landing_query string as JSON and rebuilds a RankingItem from the payload inside.
        println("[InspirationRepository] 请求转发数据: shareKey=$shareKey")

        // A null shareKey is still sent, as a null forward_id value.
        val getParams: Map<String, Any?> = mapOf("forward_id" to shareKey)
        val response = apiClient.getAsync(
            path = "/api/v1/forward/get",
            params = getParams
        )

        val responseJson = response.body as JSONObject?
        if (response.success && responseJson != null) {
            try {
                // A missing code reads as -1, so only an explicit 0 lets parsing continue.
                val code = responseJson.optInt("code", -1)
                if (code != 0) {
                    println("[InspirationRepository] ❌ 转发数据业务错误: code=$code")
                    return null
                }
                val dataJson = responseJson.optJSONObject("data")
                if (dataJson == null) {
                    println("[InspirationRepository] ❌ 转发数据 data 字段为空")
                    return null
                }
                val landingQueryStr = dataJson.optString("landing_query", "")
                if (landingQueryStr.isBlank()) {
                    println("[InspirationRepository] ❌ landing_query 为空")
                    return null
                }

                println("[InspirationRepository] landing_query 原始字符串: $landingQueryStr")
                // landing_query is JSON carried inside a string field, so it is parsed a second
                // time. Malformed text throws into the catch branch and returns null.
                val landingQueryJson = JSONObject(landingQueryStr)
                val payload = landingQueryJson.optJSONObject("payload")
                if (payload == null) {
                    println("[InspirationRepository] ❌ landing_query.payload 为空")
                    return null
                }

                // Missing payload fields become "". Only ranking_id is required; creativeId,
                // creativeType and rankingDate may stay empty in the returned item.
                val rankingId = payload.optString("ranking_id", "")
                val creativeId = payload.optString("creative_id", "")
                val creativeType = payload.optString("creative_type", "")
                val rankingDate = payload.optString("ranking_date", "")

                if (rankingId.isBlank()) {
                    println("[InspirationRepository] ❌ payload.ranking_id 为空，无法构造 RankingItem")
                    return null
                }

                // 构造 RankingItem，仅填充 payload 中带回的字段
                val item = RankingItem(
                    rankingId = rankingId,
                    creativeId = creativeId,
                    creativeType = creativeType,
                    rankingDate = rankingDate
                )

                println(
                    "[InspirationRepository] ✅ 转发数据解析成功: rankingId=$rankingId, creativeType=$creativeType, rankingDate=$rankingDate"
                )

                // Only the four payload fields are filled. Every other RankingItem property keeps
                // its constructor default.
                return item
            } catch (e: Exception) {
                println("[InspirationRepository] ❌ 解析转发数据异常: ${e.message}")
                e.printStackTrace()
                return null
            }
        } else {
            val errorMsg = response.error?.message ?: "响应为空"
            println("[InspirationRepository] ❌ 转发数据请求失败: $errorMsg")
            return null
        }
    }

    /**
     * 创建分享链接
     * @param forwardMethod 转发方式
     * @param rankingId 排行榜 ID
     * @param creativeId 创意 ID
     * @param creativeType 创意类型
     * @param rankingDate 排行日期
     * @return 分享短链接，失败返回 null
     */
    suspend fun createForwardLink(
        forwardMethod: String?,
        rankingId: String?,
        creativeId: String?,
        creativeType: String?,
        rankingDate: String?
    ): String? {
        // 构建 landing_query（JSON 字符串）
        val payload = JSONObject().apply {
            put("ranking_id", rankingId)
            put("creative_id", creativeId)
            put("creative_type", creativeType)
            put("ranking_date", rankingDate)
        }
        // Wraps the payload as {"type":"ranking","payload":{...}}. getForwardRankingData reads
        // payload back and does not check type.
        val landingQuery = JSONObject().apply {
            put("type", "ranking")
            put("payload", payload)
        }

        val bodyJson = JSONObject().apply {
            put("forward_method", forwardMethod)
            // landing_query is sent as a serialized string rather than a nested object, which is
            // why the read side parses it again with JSONObject(landingQueryStr).
            put("landing_query", landingQuery.toString())
        }

        println("[InspirationRepository] 创建分享链接: forwardMethod=$forwardMethod, landingQuery=$landingQuery")

        // The third postAsync argument is passed as null, as in the other postAsync calls.
        val response = apiClient.postAsync(
            path = "/api/v1/forward/create",
            body = bodyJson,
            null
        )

        val responseJson = response.body as JSONObject?
        if (response.success && responseJson != null) {
            try {
                val jsonString = responseJson.toString()
                // The result depends only on a non-blank shortLink. parsed.code is logged but not
                // checked, so any reply carrying a link returns it.
                val parsed = json.decodeFromString<AssetForwardBody>(jsonString)
                val shortLink = parsed.data?.shortLink
                if (!shortLink.isNullOrBlank()) {
                    println("[InspirationRepository] ✅ 分享链接创建成功: shortLink=$shortLink")
                    return shortLink
                } else {
                    println("[InspirationRepository] ❌ 分享链接为空: code=${parsed.code}, msg=${parsed.message}")
                    return null
                }
            } catch (e: Exception) {
                // Unlike the other parsers, this catch logs only the message and prints no stack
                // trace before returning null.
                println("[InspirationRepository] ❌ 解析分享链接异常: ${e.message}")
                return null
            }
        } else {
            val errorMsg = response.error?.message ?: "响应为空"
            println("[InspirationRepository] ❌ 创建分享链接失败: $errorMsg")
            return null
        }
    }

}
