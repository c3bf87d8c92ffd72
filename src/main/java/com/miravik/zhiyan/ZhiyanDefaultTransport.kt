/*
 * Sends batches of event maps as one JSON POST to a configured URL. send answers the callback at
 * once for an empty batch, URL or topic; otherwise it queues the work on one daemon thread, so
 * batches go out in submission order. mapToJson and listToJsonArray convert each map, which is
 * stored as a string under "message" with its timestamp and wrapped with topic and host. The
 * callback gets true only for an HTTP 2xx answer.
 */
package com.miravik.zhiyan

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * 内置 HTTP 传输
 */
class ZhiyanDefaultTransport(
    private val reportUrl: String,
    private val topic: String,
    private val host: String = "android-native",
    private val timeout: Int = 10000,
    private val logger: com.miravik.zhiyan.ZhiyanLogger,
) : ZhiyanTransport {

    /** 单线程后台执行传输发送，避免在调用线程（如主线程）发起网络请求，且保证发送顺序 */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "ZhiyanTransport").apply { isDaemon = true }
    }

    override fun send(data: List<Map<String, Any?>>, callback: (Boolean) -> Unit) {
        // An empty batch counts as sent without any network work.
        if (data.isEmpty()) {
            callback(true)
            return
        }

        if (reportUrl.isEmpty()) {
            logger.warn("未配置上报地址，数据将被丢弃")
            callback(false)
            return
        }

        if (topic.isEmpty()) {
            logger.warn("未配置 topic（appId），知音平台无法识别数据归属，数据将被丢弃")
            callback(false)
            return
        }

        // From here on the callback runs on the transport thread, not the caller's thread, for
        // every outcome.
        executor.execute {
            try {
                val dataArray = JSONArray()
                for (item in data) {
                    val msgJson = JSONObject()
                    try {
                        // The message is the item's JSON as a string, not a nested object; if
                        // conversion throws, "{}" is sent instead so one bad item does not drop
                        // the whole batch.
                        msgJson.put("message", mapToJson(item).toString())
                    } catch (_: Exception) {
                        msgJson.put("message", "{}")
                    }
                    // Only a Long timestamp is kept; an Int or missing value falls back to the
                    // send time.
                    msgJson.put("timestamp", item["timestamp"] as? Long ?: System.currentTimeMillis())
                    dataArray.put(msgJson)
                }

                val payload = JSONObject().apply {
                    put("topic", topic)
                    put("data", dataArray)
                    put("host", host)
                }

                val url = URL(reportUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.connectTimeout = timeout
                conn.readTimeout = timeout
                conn.doOutput = true

                // disconnect runs in finally so the connection is released even when writing or
                // reading the response code throws; that exception then reaches the outer catch.
                val responseCode = try {
                    OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use {
                        it.write(payload.toString())
                        it.flush()
                    }
                    conn.responseCode
                } finally {
                    conn.disconnect()
                }

                // For example 204 counts as success, while 304 or 500 report failure.
                if (responseCode in 200..299) {
                    logger.debug("上报成功: ${data.size} 条")
                    callback(true)
                } else {
                    logger.warn("上报失败: HTTP $responseCode")
                    callback(false)
                }
            } catch (e: Exception) {
                logger.warn("上报异常: ${e.message}")
                callback(false)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun mapToJson(map: Map<String, Any?>): JSONObject {
        val json = JSONObject()
        for ((key, value) in map) {
            // Maps and lists recurse; a value of any other type, such as a Date, is stored as its
            // toString text.
            when (value) {
                null -> json.put(key, JSONObject.NULL)
                is Map<*, *> -> json.put(key, mapToJson(value as Map<String, Any?>))
                is List<*> -> json.put(key, listToJsonArray(value))
                is Boolean, is Number, is String ->
                    json.put(key, value)
                else -> json.put(key, value.toString())
            }
        }
        return json
    }

    @Suppress("UNCHECKED_CAST")
    private fun listToJsonArray(list: List<*>): JSONArray {
        val array = JSONArray()
        for (item in list) {
            // Unlike mapToJson, items of other types are put as they are, with no string
            // conversion.
            when (item) {
                null -> array.put(JSONObject.NULL)
                is Map<*, *> -> array.put(mapToJson(item as Map<String, Any?>))
                is List<*> -> array.put(listToJsonArray(item))
                else -> array.put(item)
            }
        }
        return array
    }
}
