/*
 * Draws a full-screen dimmed overlay that explains why microphone access is needed for voice
 * input. An outer absolute view covers the container and pushes its content below the status bar.
 * An inner rounded card stacks a title and a body text in a column.
 */
package com.miravik.kuikly.shared.components.permission

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * 语音功能麦克风权限说明弹窗：
 * - 半透明遮罩覆盖全屏，说明卡片位于状态栏下方居中；状态栏高度不可用时按 44 计算
 */
internal fun ViewContainer<*, *>.VoicePermissionMask() {
    // runCatching turns a failed lookup into null, and takeIf rejects zero or negative heights. So
    // 0f, an error or null all become 44f, while 24f is kept and gives a top padding of 32f.
    val statusBarHeight =
        (runCatching { pager.pageData.statusBarHeight }.getOrNull() ?: 44f).takeIf { it > 0f } ?: 44f
    // Pinned to all four edges with absolute positioning, so it spans the parent whatever the flex
    // layout. zIndex 1000 lifts it over siblings with lower values.
    View {
        attr {
            positionAbsolute()
            top(0f)
            left(0f)
            right(0f)
            bottom(0f)
            zIndex(1000)
            backgroundColor(Color(0x66000000))
            flexDirectionColumn()
            alignItemsCenter()
            // 状态栏 + 8px 间距：置于系统安全区下方
            paddingTop(statusBarHeight + 8f)
        }
        View {
            attr {
                marginLeft(16f)
                marginRight(16f)
                backgroundColor(Color(0xFF404040L))
                borderRadius(12f)
                padding(12f, 16f, 12f, 16f)
                flexDirectionColumn()
                // Centred in the mask's column, with the 16f side margins keeping it off the
                // screen edges.
                alignSelfCenter()
            }
            Text {
                attr {
                    text("温馨提示")
                    fontSize(15f)
                    fontWeight600()
                    color(Color(0xFFFFFFFF))
                    textAlignLeft()
                    marginBottom(5f)
                }
            }
            Text {
                attr {
                    text("请授权腾讯妙思使用麦克风功能，用于将您的语音转写为文字并作为AI创作的输入内容。")
                    fontSize(13f)
                    color(Color(0x99FFFFFFL))
                    lineHeight(20f)
                    textAlignLeft()
                }
            }
        }
    }
}
