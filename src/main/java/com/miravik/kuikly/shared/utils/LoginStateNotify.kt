package com.miravik.kuikly.shared.utils

/**
 * Notification name for login state changes.
 */
const val LOGIN_STATE_CHANGED_NOTIFY = "miravik_login_state_changed"
