/*
 * Loads two activity sections from the config endpoint through ApiClient.get and passes them to
 * the caller as one ActivityConfigResult via onResult. If the response succeeds with body code 0,
 * each key under data is decoded separately with the lenient Json instance, so a bad section
 * leaves only that field null. A transport error, a missing or non-zero code, or an exception
 * while reading the body gives both sections as null plus an errorMessage.
 */
package com.miravik.kuikly.shared.repository

import com.miravik.kuikly.shared.api.ApiClient
import com.miravik.kuikly.shared.api.ApiError
import com.miravik.kuikly.shared.api.ApiResponse
import com.miravik.kuikly.shared.model.ActivitySection
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlinx.serialization.json.Json

/**
 * 活动配置仓库
 * 负责从 Muse 配置接口获取活动信息（app_inspire_one 和 app_inspire_two）
 */
class ActivityConfigRepository(
    private val apiClient: ApiClient
) {
    
    /**
     * Decoding skips unknown fields and accepts non-strict JSON. Null or unknown enum values fall
     * back to the property default where one exists.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }
    
    /**
     * 获取活动配置
     * 调用 GET /api/v1/muse/config/get 接口
     */
    fun getActivitySections(onResult: (ActivityConfigResult) -> Unit) {
        apiClient.get(
            path = "/api/v1/muse/config/get",
            params = mapOf("keys" to listOf("app_inspire_one", "app_inspire_two")),
            onSuccess = { response ->
                try {
                    // A body that is not a JSONObject throws here and ends in the outer catch with
                    // a 解析异常 result. A null body makes code fall back to -1.
                    val body = response.body as JSONObject?
                    val code = body?.optInt("code", -1) ?: -1
                    
                    // Both checks must pass. For example, success true with code 1001 reports
                    // 请求失败(code=1001) unless response.error has its own message.
                    if (!response.success || code != 0) {
                        val errorMessage = response.error?.message ?: "请求失败(code=$code)"
                        println("[ActivityConfigRepository] 请求失败: $errorMessage")
                        onResult(ActivityConfigResult(
                            sectionOne = null,
                            sectionTwo = null,
                            errorMessage = errorMessage,
                        ))
                        // Returns only from the onSuccess lambda, so no section parsing runs after
                        // a failure.
                        return@get
                    }
                    
                    // A missing data object is not treated as an error, and both sections end up
                    // null with errorMessage null.
                    val data = body?.optJSONObject("data")
                    
                    // 解析 app_inspire_one
                    var sectionOne: ActivitySection? = null
                    val oneJson = data?.optJSONObject("app_inspire_one")
                    if (oneJson != null) {
                        try {
                            // The JSONObject is turned back into a string so kotlinx.serialization
                            // can decode it. The inner catch keeps a failure here from affecting
                            // app_inspire_two.
                            sectionOne = json.decodeFromString<ActivitySection>(oneJson.toString())
                            println("[ActivityConfigRepository] app_inspire_one 加载成功: ${sectionOne?.title}, ${sectionOne?.data?.size} 条数据")
                        } catch (e: Exception) {
                            println("[ActivityConfigRepository] app_inspire_one 解析失败: ${e.message}")
                            e.printStackTrace()
                        }
                    }
                    
                    // 解析 app_inspire_two
                    var sectionTwo: ActivitySection? = null
                    val twoJson = data?.optJSONObject("app_inspire_two")
                    if (twoJson != null) {
                        try {
                            sectionTwo = json.decodeFromString<ActivitySection>(twoJson.toString())
                            println("[ActivityConfigRepository] app_inspire_two 加载成功: ${sectionTwo?.title}, ${sectionTwo?.data?.size} 条数据")
                        } catch (e: Exception) {
                            println("[ActivityConfigRepository] app_inspire_two 解析失败: ${e.message}")
                            e.printStackTrace()
                        }
                    }
                    
                    // errorMessage stays null even when a section was absent or failed to decode,
                    // which the caller sees only as a null section.
                    onResult(
                        ActivityConfigResult(
                            sectionOne = sectionOne,
                            sectionTwo = sectionTwo,
                            errorMessage = null,
                        )
                    )
                } catch (e: Exception) {
                    // Any other exception in this lambda reports both sections as null.
                    val errorMessage = "解析异常: ${e.message}"
                    println("[ActivityConfigRepository] $errorMessage")
                    e.printStackTrace()
                    onResult(ActivityConfigResult(
                        sectionOne = null,
                        sectionTwo = null,
                        errorMessage = errorMessage,
                    ))
                }
            },
            onError = { error ->
                val errorMessage = error.message ?: "网络请求失败"
                println("[ActivityConfigRepository] 请求失败: $errorMessage")
                onResult(ActivityConfigResult(
                    sectionOne = null,
                    sectionTwo = null,
                    errorMessage = errorMessage,
                ))
            }
        )
    }
}
