/*
 * Sends feature-flag POST requests off the caller's thread and returns the result through a
 * callback. Each post launches a coroutine on the IO dispatcher. It parses the JSON body into a
 * map with Gson, posts that map as JSON through RxHttp, and passes the raw response string to the
 * callback. Any exception along the way is logged and reported to the callback as null.
 */
package com.miravik.config

import com.miravik.kuikly.shared.featureflag.FeatureFlagHttpCallback
import com.miravik.kuikly.shared.featureflag.FeatureFlagHttpClient
import com.obvodor.util.LogUtil
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import rxhttp.toAwait
import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.parse.SmartParser
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

class AndroidFeatureFlagHttpClient : FeatureFlagHttpClient {
    /**
     * SupervisorJob stops one failed request from cancelling the scope, so later posts still
     * launch. Nothing in this class cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * LONG_OR_DOUBLE makes a body value of 3 parse as Long 3 instead of Double 3.0, so integers
     * keep their form when re-sent.
     */
    private val gson: Gson = GsonBuilder()
        .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
        .create()

    @OptIn(ExperimentalStdlibApi::class)
    override fun post(url: String, body: String, callback: FeatureFlagHttpCallback) {
        scope.launch {
            // An empty body makes fromJson return null, which falls back to an empty map.
            // Malformed JSON throws and reaches the catch.
            try {
                // 解析 JSON body 为 Map
                val paramMap: Map<String, Any> = gson.fromJson(body, object : TypeToken<Map<String, Any>>() {}.type)
                    ?: emptyMap()

                // The response is parsed as a plain String, with no JSON mapping.
                val response = RxHttp.postJson(url)
                    .addAll(paramMap)
                    .toAwait(SmartParser.wrap<String>(typeOf<String>().javaType))
                    .await()

                callback.onResponse(response)
            } catch (e: Exception) {
                LogUtil.e("AndroidFeatureFlag", "FeatureFlag HTTP 请求失败: url=$url", e)
                // A null response tells the callback that the request failed.
                callback.onResponse(null)
            }
        }
    }
}
