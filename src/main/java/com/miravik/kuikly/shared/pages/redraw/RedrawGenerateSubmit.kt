/*
 * Suspending action that calls the view model's submitRedrawTask and returns when that call
 * completes.
 */
package com.miravik.kuikly.shared.pages.redraw

import com.tencent.kuikly.core.coroutines.CoroutineScope

internal class RedrawGenerateSubmit(
    private val model: RedrawPageViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        model.submitRedrawTask()
    }
}
