/*
 * Sealed outcome of a code-send request: Success holds the response body, Failure a message with
 * optional code and description.
 */
package com.miravik.kuikly.shared.api.login

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * Verification code send result.
 */
sealed class SendCodeResult {
    data class Success(val data: JSONObject?) : SendCodeResult()
    data class Failure(
        val message: String,
        val errorCode: Int? = null,
        val errorDescription: String = ""
    ) : SendCodeResult()
}
