/*
 * Defines the callback a data request reports to: onFail gets a reason string, and onSuccess gets
 * the remained, updated and deleted RDeliveryData lists, any of which may be null.
 */
package com.tencent.rdelivery.listener

import com.tencent.rdelivery.data.RDeliveryData

interface ReqResultListener {
    /**
     * 请求数据失败
     */
    fun onFail(reason: String?)

    /**
     * 请求数据成功
     */
    fun onSuccess(
        remainedDatas: List<RDeliveryData>?,
        updatedDatas: List<RDeliveryData>?,
        deletedDatas: List<RDeliveryData>?
    )

    /**
     * Short lowercase string codes for failure reasons, such as one that can be handed to onFail,
     * so callers can compare against these constants.
     */
    companion object {
        //上下文对象为空
        const val ERROR_MSG_NULL_REF = "null_ref"

        // 解码数据错误
        const val ERROR_MSG_DECODE_FAIL = "decode_fail"

        // 解密数据错误
        const val ERROR_MSG_DECRYPT_FAIL = "decrypt_fail"

        // 请求结果为空
        const val ERROR_MSG_EMPTY_RESULT = "empty_result"

        // 请求频率限制
        const val ERROR_REQ_FREQ_LIMIT = "req_freq_limit"

        // 环境变量已更新
        const val ERROR_MSG_ENV_CHANGED = "env_changed"

        //userid发生变化
        const val ERROR_MSG_USERID_CHANGED = "userid_changed"
    }
}
