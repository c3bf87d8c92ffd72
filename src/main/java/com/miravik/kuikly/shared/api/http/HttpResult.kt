/*
 * Outcome of an HttpClient request: the parsed body or an error message, each with a nullable
 * status code.
 */
package com.miravik.kuikly.shared.api.http

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

sealed class HttpResult {
    data class Success(val data: JSONObject, val statusCode: Int?) : HttpResult()
    data class Error(val message: String, val statusCode: Int?) : HttpResult()
}
