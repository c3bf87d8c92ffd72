package com.miravik.kuikly.shared.pages.my

import com.tencent.kuikly.core.base.BackPressCallback

/**
 * Swallows every back press while registered, so the page stays open.
 */
internal class SavingBackPressCallback : BackPressCallback() {
    override fun handleOnBackPressed() {
        // Saving should not be cancelled by page back navigation.
    }
}
