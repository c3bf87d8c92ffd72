/*
 * Suspending callback that ignores its scope and asks the page to load by identity.
 */
package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.coroutines.CoroutineScope

internal class LoadByIdentityAction(
    private val page: AssetPreviewPage,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        page.loadByIdentity()
    }
}
