package com.obvodor.ext.util

/**
 * 统一封装不同状态 Toast 的调用方式。
 */

/** 信息提示：复用 [ToastUtils.info]。 */
fun toastInfo(message: Any?) {
    // A null message, or one whose text is empty, is dropped inside ToastUtils.show, so no
    // toast appears.
    ToastUtils.INSTANCE.info(message)
}

/** 成功提示：复用 [ToastUtils.success]。 */
fun toastSuccess(message: Any?) {
    ToastUtils.INSTANCE.success(message)
}

/** 警告提示：复用 [ToastUtils.warn]。 */
fun toastWarn(message: Any?) {
    ToastUtils.INSTANCE.warn(message)
}

/** 错误提示：复用 [ToastUtils.error]。 */
fun toastError(message: Any?) {
    ToastUtils.INSTANCE.error(message)
}

/** 普通提示，同 [toastInfo]。 */
fun toast(message: Any?) = toastInfo(message)
