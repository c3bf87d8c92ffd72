/*
 * Keeps the set of feature-flag keys that the server reports as matched for the logged-in user.
 * The set is restored from storage in initialize and refreshed by POST requests. initialize must
 * run first to supply the client, storage and URL. Login fetches at once and starts a polling
 * coroutine, coming to the foreground refetches if the last success is over two minutes old, and
 * going to the background or logging out stops polling. Each successful parse replaces the whole
 * set and is saved as a JSON string array.
 */
package com.miravik.kuikly.shared.featureflag

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object FeatureFlagManager {

    @Volatile
    private var activeFlags: Set<String> = emptySet()

    @Volatile
    private var isLoggedIn = false

    @Volatile
    private var httpClient: FeatureFlagHttpClient? = null

    @Volatile
    private var storage: FeatureFlagStorage? = null

    @Volatile
    private var apiUrl: String = ""

    @Volatile
    private var pollingJob: Job? = null

    @Volatile
    private var lastFetchTime: Long = 0

    @Volatile
    private var hasFetched: Boolean = false

    /**
     * Logout increments this counter. fetchFlags captures it before sending, and its callback
     * ignores the response if the value has changed since.
     */
    @Volatile
    private var sessionGeneration: Int = 0

    private const val STORAGE_KEY = "feature_flags_active"
    /**
     * 2 * 60 * 1000 = 120000 ms, the minimum age of the last successful fetch before a foreground
     * event fetches again.
     */
    private const val FOREGROUND_FETCH_INTERVAL_MS = 2 * 60 * 1000L
    private const val DEFAULT_POLLING_INTERVAL_MS = 20 * 60 * 1000L

    private val json = Json { ignoreUnknownKeys = true }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun initialize(httpClient: FeatureFlagHttpClient, storage: FeatureFlagStorage, apiUrl: String) {
        this.httpClient = httpClient
        this.storage = storage
        this.apiUrl = apiUrl

        val cached = storage.getString(STORAGE_KEY)
        // A null or empty cache leaves the flags empty and hasFetched false.
        if (!cached.isNullOrEmpty()) {
            activeFlags = parseFlagsFromCache(cached)
            hasFetched = true
            println("[FeatureFlagManager] 从缓存恢复 flags: $activeFlags")
        }
    }

    fun onUserLogin() {
        isLoggedIn = true
        fetchFlags()
        startPolling()
    }

    fun onUserLogout() {
        isLoggedIn = false
        // Incremented before the flags are cleared, so a request still in flight from the ended
        // session cannot refill the flags or storage when it answers.
        sessionGeneration++
        stopPolling()
        activeFlags = emptySet()
        hasFetched = false
        storage?.remove(STORAGE_KEY)
        println("[FeatureFlagManager] 登出，已清空 flags + 停止轮询")
    }

    fun onAppForeground() {
        if (!isLoggedIn) return
        val now = currentTimeMillis()
        // lastFetchTime changes only on a successful parse and starts at 0. After a failed or
        // missing fetch, the next foreground event always refetches.
        if (now - lastFetchTime > FOREGROUND_FETCH_INTERVAL_MS) {
            fetchFlags()
        }
        startPolling()
    }

    fun onAppBackground() {
        stopPolling()
    }

    fun startPolling(intervalMs: Long = DEFAULT_POLLING_INTERVAL_MS) {
        if (!isLoggedIn) return
        // Cancels any earlier loop so that repeated login or foreground calls replace the polling
        // job instead of stacking loops.
        pollingJob?.cancel()
        pollingJob = scope.launch {
            while (isActive) {
                // The delay comes before the fetch, so the first polled request is one interval
                // after start. Callers do their own immediate fetch.
                delay(intervalMs)
                fetchFlags()
            }
        }
        println("[FeatureFlagManager] 启动定时轮询，间隔 ${intervalMs / 1000}s")
    }

    fun stopPolling() {
        pollingJob?.cancel()
        pollingJob = null
    }

    fun fetchFlags() {
        val client = httpClient
        if (client == null) {
            println("[FeatureFlagManager] 未初始化 httpClient，跳过拉取")
            return
        }
        val store = storage
        val generation = sessionGeneration

        // Asks about every FeatureFlag entry, each with an empty value, for example
        // {"key_values":[{"key":"k","value":""}]}.
        val body = buildJsonObject {
            putJsonArray("key_values") {
                FeatureFlag.entries.forEach { flag ->
                    addJsonObject {
                        put("key", flag.key)
                        put("value", "")
                    }
                }
            }
        }.toString()

        client.post(apiUrl, body, object : FeatureFlagHttpCallback {
            override fun onResponse(responseBody: String?) {
                if (responseBody == null) {
                    println("[FeatureFlagManager] 拉取失败：响应为空")
                    return
                }
                // Checked only after the null test, so an empty response from a stale session is
                // still logged as a failure.
                if (generation != sessionGeneration) return
                val parsed = parseResponse(responseBody)
                if (parsed != null) {
                    activeFlags = parsed
                    hasFetched = true
                    lastFetchTime = currentTimeMillis()
                    val jsonArray = buildJsonArray {
                        parsed.forEach { add(JsonPrimitive(it)) }
                    }.toString()
                    // Stored as a JSON array of strings, the format parseFlagsFromCache reads
                    // back.
                    store?.putString(STORAGE_KEY, jsonArray)
                    println("[FeatureFlagManager] 拉取成功，生效 flags: $parsed")
                } else {
                    println("[FeatureFlagManager] 拉取失败：响应解析失败，response=$responseBody")
                }
            }
        })
    }

    private fun parseResponse(responseBody: String): Set<String>? {
        return try {
            val root = json.parseToJsonElement(responseBody).jsonObject
            val code = root["code"]?.jsonPrimitive?.intOrNull
            // A missing or non-integer code becomes null, which also fails this check.
            if (code != 0) {
                println("[FeatureFlagManager] 拉取失败：code=$code")
                return null
            }
            val dataArray = root["data"]?.jsonArray ?: run {
                println("[FeatureFlagManager] 拉取失败：data 字段缺失或格式异常")
                return null
            }
            val flags = mutableListOf<String>()
            dataArray.forEach { element ->
                val obj = element.jsonObject
                val key = obj["key"]?.jsonPrimitive?.contentOrNull
                // A key counts only with a string key and match true, and a missing match counts
                // as false. A non-object element or a non-boolean match throws, so the whole
                // response is rejected and the previous flags stay.
                if (key != null && (obj["match"]?.jsonPrimitive?.boolean ?: false)) {
                    flags.add(key)
                }
            }
            flags.toSet()
        } catch (e: Exception) {
            println("[FeatureFlagManager] 响应解析异常: ${e.message}")
            null
        }
    }

    /**
     * Any parse error gives an empty set instead of letting initialize throw.
     */
    private fun parseFlagsFromCache(cached: String): Set<String> {
        return try {
            json.parseToJsonElement(cached).jsonArray
                .map { it.jsonPrimitive.content }
                .toSet()
        } catch (e: Exception) {
            println("[FeatureFlagManager] 缓存解析异常: ${e.message}")
            emptySet()
        }
    }
}
