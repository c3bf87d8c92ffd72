package com.miravik.kuikly.shared.pages

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

// ============================================================
// 卡片 + 文案 段落
// ============================================================

private fun ViewContainer<*, *>.cardCard(
    pageWidth: Float,
    content: ViewContainer<*, *>.() -> Unit
) {
    // Rounded dark card whose content is laid out in a padded column.
    View {
        attr {
            // Leaves 24 on each side: a page width of 375 gives a card 327 wide.
            width(pageWidth - 48f)
            marginTop(24f)
            borderRadius(16f)
            backgroundColor(Color(0xFF1E1E2E))
            padding(20f)
            flexDirectionColumn()
        }
        content()
    }
}

private fun ViewContainer<*, *>.sectionTitle(text: String) {
    Text {
        attr {
            text(text)
            color(Color.WHITE)
            fontSize(16f)
            fontWeightBold()
            marginBottom(4f)
        }
    }
}

private fun ViewContainer<*, *>.sectionDesc(text: String) {
    Text {
        attr {
            text(text)
            color(Color(0xFF888888))
            fontSize(11f)
            // The larger bottom gap separates the title and description from the card content
            // below.
            marginBottom(14f)
        }
    }
}
