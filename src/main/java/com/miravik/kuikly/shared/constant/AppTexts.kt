/*
 * Fixed Chinese UI strings for the redraw marking flow.
 */
package com.miravik.kuikly.shared.constant

internal object AppTexts {
    internal const val REDRAW_TITLE: String = "局部修改"
    internal const val REDRAW_MARK: String = "标记"
    internal const val REDRAW_GENERATE: String = "立即生成"
    internal const val REDRAW_TEXT_AUDIT_LOADING: String = "内容审核中..."
    internal const val REDRAW_MARK_LIMIT: String = "仅支持添加3个标记"
    internal const val REDRAW_EDIT_PLACEHOLDER: String = "描述如何修改标记点"
    internal const val REDRAW_BUBBLE_PLACEHOLDER: String = "点击此处描述如何修改"
    /**
     * Reads "drag here to delete", while the next reads "release to delete"; together they word
     * the two stages of a drag-to-delete gesture.
     */
    internal const val REDRAW_DRAG_TO_DELETE: String = "拖动到此处删除"
    internal const val REDRAW_RELEASE_TO_DELETE: String = "松手后即可删除"
}
