package com.obvodor.core.data

/**
 * 请求结果：成功携带数据，失败携带加载状态
 */
sealed class ApiResult<out T : Any> {
    data class Success<out T : Any>(val data: T) : ApiResult<T>()
    data class Error(val loadStatus: LoadStatus) : ApiResult<Nothing>()
}

/**
 * 失败信息；loadingType 为 0 时静默失败，不弹 toast
 */
data class LoadStatus(val msg: String = "", val loadingType: Int = 1)

/**
 * obs { onSuccess = { }; onError = { } } 中注册的回调；未设置 onError 时由 obs 弹出 msg
 */
class ApiResultObserver<T> {
    var onSuccess: (T) -> Unit = {}
    var onError: ((LoadStatus) -> Unit)? = null
}
