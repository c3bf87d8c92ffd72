package com.miravik.kuikly.module

internal class GetUserInfoCallback1(
    private val callback: ((Any?) -> Unit)?,
    private val payload: Map<String, Any>
) {
    operator fun invoke() {
        // Payload is forwarded unchanged, without the actionSuccess or actionFailed wrapping.
        callback?.invoke(payload)
    }
}
