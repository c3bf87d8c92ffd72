/*
 * Shared color constants, each a Long packing alpha, red, green and blue bytes in that order.
 */
package com.miravik.kuikly.shared.constant

internal object AppColors {
    /**
     * Leading byte 0x99 is 153, and 153/255 is 0.6, matching the 60 in the name.
     */
    internal const val SECONDARY_TEXT_WHITE_60: Long = 0x99FFFFFFL
    internal const val SUBTLE_BACKGROUND_WHITE_12: Long = 0x1FFFFFFFL
    internal const val PRIMARY_TEXT_WHITE_80: Long = 0xCCFFFFFFL
    internal const val REMARK_TEXT_WHITE_30: Long = 0x4DFFFFFFL
    internal const val PANEL_BACKGROUND: Long = 0xFF1E1E1EL
    internal const val BUTTON_DARK: Long = 0xFF303030L
    internal const val PAGE_BACKGROUND: Long = 0xFF111111L
    internal const val TIP_BACKGROUND: Long = 0xFF404040L
    internal const val MARKER_TEXT: Long = 0xFF111111L
    internal const val HIGHLIGHT_TEXT: Long = 0xFFFFFFFFL
}
