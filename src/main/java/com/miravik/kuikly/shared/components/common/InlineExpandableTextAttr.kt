/*
 * Holds the settings for an inline expandable text view as string-keyed attributes. Each setter
 * stores its value through Attr.with under a key matching its own name. It then returns the same
 * instance, so calls chain in one expression.
 */
package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.Attr
import com.tencent.kuikly.core.base.Color

internal class InlineExpandableTextAttr : Attr() {
    fun text(value: String): InlineExpandableTextAttr {
        with("text", value)
        return this
    }

    /**
     * Number of lines to show while collapsed; it is stored as given, with no range check.
     */
    fun collapsedLines(value: Int): InlineExpandableTextAttr {
        with("collapsedLines", value)
        return this
    }

    fun expanded(value: Boolean): InlineExpandableTextAttr {
        with("expanded", value)
        return this
    }

    fun expandText(value: String): InlineExpandableTextAttr {
        with("expandText", value)
        return this
    }

    fun collapseText(value: String): InlineExpandableTextAttr {
        with("collapseText", value)
        return this
    }

    fun alwaysShowAction(value: Boolean): InlineExpandableTextAttr {
        with("alwaysShowAction", value)
        return this
    }

    fun manualToggle(value: Boolean): InlineExpandableTextAttr {
        with("manualToggle", value)
        return this
    }

    fun showEllipsis(value: Boolean): InlineExpandableTextAttr {
        with("showEllipsis", value)
        return this
    }

    fun singleLineVerticalCenter(value: Boolean): InlineExpandableTextAttr {
        with("singleLineVerticalCenter", value)
        return this
    }

    /**
     * Colours are stored as the string from Color.toString rather than as the Color object, and
     * actionColor below works the same way.
     */
    fun textColor(value: Color): InlineExpandableTextAttr {
        with("textColor", value.toString())
        return this
    }

    fun actionColor(value: Color): InlineExpandableTextAttr {
        with("actionColor", value.toString())
        return this
    }

    /**
     * Sizes are passed through as raw floats, with no unit conversion here.
     */
    fun fontSize(value: Float): InlineExpandableTextAttr {
        with("fontSize", value)
        return this
    }

    fun lineHeight(value: Float): InlineExpandableTextAttr {
        with("lineHeight", value)
        return this
    }

    fun actionSpacing(value: Float): InlineExpandableTextAttr {
        with("actionSpacing", value)
        return this
    }
}
