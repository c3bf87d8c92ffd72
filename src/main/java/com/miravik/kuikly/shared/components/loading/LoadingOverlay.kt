/*
 * Shows a full-screen, semi-transparent loading layer with a spinner and an optional message
 * whenever the isVisible lambda returns true. Visibility is passed as a lambda so that vif can
 * re-check it, while the message is a plain String.
 */
package com.miravik.kuikly.shared.components.loading

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.ActivityIndicator
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Global loading overlay.
 */
fun ViewContainer<*, *>.LoadingOverlay(
    isVisible: () -> Boolean,
    message: String = ""
) {
    // 使用 vif 正确响应动态可见性变化
    vif({ isVisible() }) {
        // Runs only when vif builds its content, so it logs each time the overlay is shown.
        println("[LoadingOverlay] visible -> true")
        View {
            attr {
                // 绝对定位全屏遮罩
                positionAbsolute()
                // 设置为 0 全屏布局
                top(0f)
                left(0f)
                right(0f)
                bottom(0f)
                // 设置层级，确保显示在 pager 上层
                zIndex(999)
                // 半透明黑色背景
                backgroundColor(Color(0x80000000))
                // 居中显示内容
                alignItemsCenter()
                justifyContentCenter()
            }

            ActivityIndicator {
                attr {
                    isGrayStyle(false)
                }
            }

            // 文本（可选）
            if (message.isNotEmpty()) {
                // The message is read once when this builder runs and is not observed, so the
                // default empty string leaves out the Text entirely.
                Text {
                    attr {
                        text(message)
                        fontSize(14f)
                        color(Color(0xFFFFFFFF))
                        marginTop(20f)
                    }
                }
            }
        }
    }

    // Calls isVisible directly, outside the vif condition, so it logs only the value at the moment
    // this builder runs.
    if (!isVisible()) {
        println("[LoadingOverlay] visible -> false")
    }
}
