/*
 * Suspending action that runs the view model's uploadPickedRedrawImage for the given source on the
 * caller's coroutine scope.
 */
package com.miravik.kuikly.shared.pages.redraw

import com.tencent.kuikly.core.coroutines.CoroutineScope

internal class RedrawSourceImageUpload(
    private val model: RedrawPageViewModel,
    private val source: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // with(model) brings the member extension into reach so it can be called on scope.
        with(model) { scope.uploadPickedRedrawImage(source) }
    }
}
