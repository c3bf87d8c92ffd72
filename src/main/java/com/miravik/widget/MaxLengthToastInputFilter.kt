/*
 * Caps the text an editable field can hold at maxLength characters, trimming or rejecting input
 * that would exceed the cap and showing a toast when that happens. filter computes the room left
 * after the replacement. showToastIfNeeded rate-limits the toast through lastToastTimeMs, which
 * belongs to the instance, so fields sharing one filter also share the cooldown.
 */
package com.miravik.widget

import android.os.SystemClock
import android.text.InputFilter
import android.text.Spanned
import com.hjq.toast.Toaster

/**
 * 超过最大字符时的输入过滤器。
 * 通过 Toast 提示用户已达最大字符。
 */
class MaxLengthToastInputFilter(
    private val maxLength: Int = DEFAULT_MAX_LENGTH,
    private val toastMessage: String = DEFAULT_TOAST_MESSAGE,
    private val toastCooldownMs: Long = DEFAULT_TOAST_COOLDOWN_MS
) : InputFilter {

    private var lastToastTimeMs = 0L

    override fun filter(
        source: CharSequence?,
        start: Int,
        end: Int,
        dest: Spanned?,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        // A null return accepts the change as is, so deletions (empty source) always pass.
        if (source.isNullOrEmpty() || dest == null) return null
        // Computes the room left once the replaced range is removed. With maxLength 500, a
        // 498-character dest and nothing selected, keep is 2, so pasting 5 characters returns only
        // the first 2.
        val keep = maxLength - (dest.length - (dend - dstart))
        if (keep <= 0) {
            showToastIfNeeded()
            // An empty string rejects the whole insertion.
            return ""
        }
        // Null here means the whole insertion fits and is accepted untouched.
        if (keep >= end - start) return null
        showToastIfNeeded()
        return source.subSequence(start, start + keep)
    }

    // 冷却时间内不重复提示；冷却时间 <= 0 时每次都提示
    private fun showToastIfNeeded() {
        if (toastCooldownMs <= 0) {
            Toaster.show(toastMessage)
            return
        }
        val now = SystemClock.elapsedRealtime()
        // elapsedRealtime keeps counting through sleep and ignores wall-clock changes, so the
        // cooldown measures real elapsed time.
        if (now - lastToastTimeMs < toastCooldownMs) return
        lastToastTimeMs = now
        Toaster.show(toastMessage)
    }

    companion object {
        const val DEFAULT_MAX_LENGTH = 500
        const val DEFAULT_TOAST_MESSAGE = "超出最大字符"
        const val DEFAULT_TOAST_COOLDOWN_MS = 1000L
    }
}
