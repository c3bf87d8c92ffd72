/*
 * Fetches the home banner config and reports every outcome through one callback: decoded banners
 * on success, or only an error message when the request fails, the body is missing, code is not 0,
 * or decoding throws.
 */
package com.miravik.kuikly.shared.pages.home

import com.miravik.kuikly.shared.api.ApiClient
import com.miravik.kuikly.shared.api.ApiError
import com.miravik.kuikly.shared.api.ApiResponse
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * 首页配置相关远端数据仓库。
 * 当前提供首页轮播 app_multi_banners。
 */
class HomeConfigRepository(private val apiClient: ApiClient) {
    /**
     * Unknown keys are skipped, and nulls or unknown enum values for defaulted fields take their
     * defaults, so extra server fields don't break parsing.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    internal fun getMultiBanners(onResult: (HomeMultiBannerResult) -> Unit) {
        val params = mapOf("keys" to listOf("app_multi_banners"))
        apiClient.get(
            path = "/api/v1/muse/config/get",
            params = params,
            onSuccess = { response: ApiResponse ->
                try {
                    val body = response.body as JSONObject?
                    val code = body?.optInt("code", -1) ?: -1
                    if (!response.success || body == null || code != 0) {
                        // Prefers the transport error text; otherwise reports the code, which is
                        // -1 when the body is absent.
                        val msg = response.error?.message ?: "请求失败(code=$code)"
                        onResult(HomeMultiBannerResult(errorMessage = msg))
                        return@get
                    }
                    // The JSONObject is turned back into a string so kotlinx.serialization can
                    // decode it.
                    val model = json.decodeFromString<HomeMultiBannerApiBody>(body.toString())
                    onResult(HomeMultiBannerResult(banners = model.data.appMultiBanners, errorMessage = null))
                } catch (e: Exception) {
                    onResult(HomeMultiBannerResult(errorMessage = "解析异常: ${e.message}"))
                }
            },
            onError = { error: ApiError ->
                onResult(HomeMultiBannerResult(errorMessage = error.message ?: "网络请求失败"))
            },
        )
    }
}
