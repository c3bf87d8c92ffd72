package com.obvodor.ext.util;

/**
 * 统一封装不同状态 Toast 的调用方式。
 */
public abstract class ToastStatusExtKt {

    /** 信息提示：复用 [ToastUtils.INSTANCE.info]。 */
    public static final void toastInfo(Object message) {
        // A null message, or one whose text is empty, is dropped inside ToastUtils.show, so no
        // toast appears.
        ToastUtils.INSTANCE.info(message);
    }

    /** 成功提示：复用 [ToastUtils.INSTANCE.success]。 */
    public static final void toastSuccess(Object message) {
        ToastUtils.INSTANCE.success(message);
    }

    /** 警告提示：复用 [ToastUtils.INSTANCE.warn]。 */
    public static final void toastWarn(Object message) {
        ToastUtils.INSTANCE.warn(message);
    }

    /** 错误提示：复用 [ToastUtils.INSTANCE.error]。 */
    public static final void toastError(Object message) {
        ToastUtils.INSTANCE.error(message);
    }
}
