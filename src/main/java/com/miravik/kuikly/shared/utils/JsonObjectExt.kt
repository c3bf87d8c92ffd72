/*
 * Small helpers that turn bridge and JSON replies into usable values: they read strings with
 * fallbacks, strip a prompt prefix and normalize bridge replies. parseBridgeJson accepts a
 * JSONObject, a Map or any value whose text parses as JSON. It relies on toJsonObject, toJsonArray
 * and toJsonValue, which call each other recursively to rebuild nested Maps, Lists and arrays.
 * bridgeActionStatus reduces a reply to one status string, and isBridgeSuccess checks that string
 * for success.
 */
package com.miravik.kuikly.shared.utils

import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * JSONObject 扩展工具函数
 */

/**
 * 按优先级解析字符串字段，返回第一个非空（去除首尾空白后）的值。
 */
fun com.tencent.kuikly.core.nvi.serialization.json.JSONObject.optStringByKeys(vararg keys: String): String {
    // Keys are tried in the given order, and a whitespace-only value is skipped; with no keys or
    // no match the result is empty.
    for (key in keys) {
        val value = optString(key).trim()
        if (value.isNotEmpty()) {
            return value
        }
    }
    return ""
}

/**
 * 从 JsonObject 读取字符串值（缺失或为 "null" 时返回空串）。
 */
fun JsonObject.stringValue(key: String): String =
    this[key]?.jsonPrimitive?.contentOrNull?.takeIf { it != "null" } ?: ""

/**
 * Matches a leading 参考图 label with an ASCII or full-width colon, then one or more
 * {{custom_image_N}} placeholders (with an optional $ and inner spaces), then any trailing
 * punctuation and spaces.
 */
private val AUTO_REFERENCE_PROMPT_PREFIX_REGEX =
    Regex("^\\s*参考图[:：]\\s*(?:\\{\\{\\s*\\$?custom_image_\\d+\\s*\\}\\}\\s*)+[。.,，、\\s]*")

/**
 * 移除自动变量模板的“参考图占位符”前缀。
 */
fun stripAutoReferencePromptPrefix(prompt: String): String {
    // Only a match at the start is removed, so "参考图：{{custom_image_1}}{{$custom_image_2}}。画一只猫"
    // becomes "画一只猫"; text without the prefix only has leading whitespace trimmed.
    return prompt.replaceFirst(AUTO_REFERENCE_PROMPT_PREFIX_REGEX, "").trimStart()
}

/**
 * 将 BridgeModule 的返回值统一转换为 JSONObject，无法解析时返回 null。
 */
fun parseBridgeJson(raw: Any?): JSONObject? {
    return when (raw) {
        is JSONObject -> raw
        is Map<*, *> -> raw.toJsonObject()
        // null has its own branch so that it never reaches the else branch, where it would be
        // parsed as the text "null".
        null -> null
        else -> runCatching { JSONObject(raw.toString()) }.getOrNull()
    }
}

/**
 * 解析 Native/Bridge 返回中的 data 字段对象（统一处理 data 为 Map/JSONObject 的差异）。
 */
fun parseBridgeDataObject(json: JSONObject?): JSONObject? {
    // A null json or a missing data field yields null, while data given as text is parsed as JSON.
    return parseBridgeJson(json?.opt("data"))
}

/**
 * 统一解析 Kuikly 请求协议状态。
 *
 * 规则：
 * 1. 优先使用非空白的 status；
 * 2. errorCode=NEED_LOGIN 归一成 `need_login`；
 * 3. 否则按 success 字段判断成功或失败。
 */
fun bridgeActionStatus(json: JSONObject?): String {
    if (json == null) return "failed"

    val status = json.optString("status")
    // A non-blank status wins over everything, so {"status":"pending","success":true} gives
    // "pending"; a blank status falls through to the errorCode and success checks.
    if (status.isNotBlank()) return status

    val errorCode = json.optString("errorCode")
    if (errorCode == "NEED_LOGIN") return "need_login"

    if (json.optBoolean("success")) return "success"

    return "failed"
}

/**
 * 当前桥接响应是否可视为成功。
 */
fun isBridgeSuccess(json: JSONObject?): Boolean = bridgeActionStatus(json) == "success"

/**
 * 将 Map 转换为 JSONObject
 */
fun Map<*, *>.toJsonObject(): JSONObject {
    val json = JSONObject()
    for ((key, value) in this) {
        // Null keys are dropped, and all other keys are turned into text with toString.
        if (key == null) continue
        json.put(key.toString(), toJsonValue(value))
    }
    return json
}

/**
 * 将 List 转换为 JSONArray
 */
fun List<*>.toJsonArray(): JSONArray {
    val json = JSONArray()
    for (value in this) {
        json.put(toJsonValue(value))
    }
    return json
}

/**
 * 转换嵌套值（支持 Map、List、数组递归转换）
 */
fun toJsonValue(value: Any?): Any? {
    // Only Array<*> is unwrapped; primitive arrays such as IntArray, and JSONArray values, fall to
    // the else branch and are kept as they are.
    return when (value) {
        null -> null
        is JSONObject -> value
        is Map<*, *> -> value.toJsonObject()
        is List<*> -> value.toJsonArray()
        is Array<*> -> value.toList().toJsonArray()
        else -> value
    }
}
