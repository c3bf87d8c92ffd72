/*
 * Draws the dark middle content area as an absolute panel between the top inset and the bottom
 * bar, with a non-bouncing scroller that holds a padded column rendering the editor section, then
 * the tips section.
 */
package com.miravik.kuikly.shared.pages.creation

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.View

/**
 * 中部滚动内容区，按功能分模块渲染：
 * 1. renderEditorSection() — 编辑区
 * 2. renderTipsSection()   — 提示区
 */
internal fun ViewContainer<*, *>.renderContent(ctx:GenerationPage) {
    View {
        attr {
            positionAbsolute()
            left(0f)
            // The top and bottom offsets come from the view model, so the panel's height shrinks
            // to what is left between the inset and the bottom bar.
            top(ctx.vm.topInset())
            right(0f)
            bottom(ctx.vm.bottomBarHeight())
            backgroundColor(Color(0xFF111111))
        }
        Scroller {
            attr {
                positionAbsolute()
                left(0f)
                top(0f)
                right(0f)
                bottom(0f)
                bouncesEnable(false)
            }

            View {
                attr {
                    // The column takes the full page width, and the horizontal padding insets both
                    // sections by 16 on each side.
                    width(ctx.pager.pageData.pageViewWidth)
                    padding(top = 8f, left = 16f, bottom = 0f, right = 16f)
                    flexDirectionColumn()
                }
                renderEditorSection(ctx)
                renderTipsSection(ctx)
            }
        }
    }
}
