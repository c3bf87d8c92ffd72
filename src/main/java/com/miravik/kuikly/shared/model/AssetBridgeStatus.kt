/*
 * String status codes for asset bridge results: success, cancel, failure, or login required.
 */
package com.miravik.kuikly.shared.model

object AssetBridgeStatus {
    const val SUCCESS: String = "success"
    const val CANCEL: String = "cancel"
    const val FAILED: String = "failed"
    const val NEED_LOGIN: String = "need_login"
}
