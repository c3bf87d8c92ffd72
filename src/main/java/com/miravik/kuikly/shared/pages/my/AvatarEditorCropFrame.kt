package com.miravik.kuikly.shared.pages.my

/**
 * Size of the crop window in the editor: a square in avatar mode, 4:3 in background mode.
 */
internal data class AvatarEditorCropFrame(
    val width: Float,
    val height: Float,
)
