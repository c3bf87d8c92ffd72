package com.miravik.kuikly.shared.model

/** Page names and avatar preview modes. */
const val AVATAR_EDITOR_PAGE: String = "avatar_editor"
const val AVATAR_PREVIEW_PAGE: String = "avatar_preview"
/**
 * Preview modes are plain strings, separate from the page names above.
 */
const val AVATAR_PREVIEW_MODE_AVATAR: String = "avatar"
const val AVATAR_PREVIEW_MODE_BACKGROUND: String = "background"
