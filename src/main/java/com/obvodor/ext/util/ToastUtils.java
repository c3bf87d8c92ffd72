/*
 * Shows level-specific toasts through Toaster. Each public method pairs the message with its
 * matching ObvoDor.ToastStyles entry and passes both to show, which turns the message into text
 * and drops it when empty.
 */
package com.obvodor.ext.util;

import com.obvodor.core.ObvoDor;
import com.hjq.toast.ToastParams;
import com.hjq.toast.Toaster;
import com.hjq.toast.config.IToastStyle;

/**
 * Toast 工具：集中管理基于 Toaster 的分状态提示行为。
 *
 * 提供 `info`、`success`、`warn`、`error` 方法，统一文本处理与展示逻辑。
 */
public final class ToastUtils {

    public static final ToastUtils INSTANCE = new ToastUtils();

    /** 私有构造：工具类不允许被外部实例化。 */
    private ToastUtils() {
        // utility
    }

    /** 信息提示（info）。 */
    public final void info(Object message) {
        show(message, ObvoDor.ToastStyles.INSTANCE.getInfo());
    }

    /** 成功提示（success）。 */
    public final void success(Object message) {
        show(message, ObvoDor.ToastStyles.INSTANCE.getSuccess());
    }

    /** 警告提示（warn）。 */
    public final void warn(Object message) {
        show(message, ObvoDor.ToastStyles.INSTANCE.getWarn());
    }

    /** 错误提示（error）。 */
    public final void error(Object message) {
        show(message, ObvoDor.ToastStyles.INSTANCE.getError());
    }

    /**
     * 统一的提示展示逻辑：兼容 `string`/`object`，空文本不触发。
     */
    private final void show(Object message, IToastStyle style) {
        CharSequence text = null;
        // Strings and other CharSequences pass through untouched; any other object is shown
        // through its toString, so an Integer 42 displays as "42".
        if (message == null) {
            text = null;
        } else if (message instanceof CharSequence) {
            text = (CharSequence) message;
        } else {
            text = message.toString();
        }
        // Null and zero-length text show nothing, but whitespace-only text such as " " still has
        // length 1 and is displayed.
        if (text == null || text.length() == 0) {
            return;
        }
        // The style passed in sets the toast's look, so each level uses its own
        // ObvoDor.ToastStyles entry.
        ToastParams params = new ToastParams();
        params.text = text;
        params.style = style;
        Toaster.show(params);
    }
}
