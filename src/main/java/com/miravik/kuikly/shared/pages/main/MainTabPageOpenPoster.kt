/*
 * A callback that opens poster generation on the given page when invoked.
 */
package com.miravik.kuikly.shared.pages.main

private class MainTabPageOpenPoster(
    private val page: MainTabPage,
) : () -> Unit {
    override fun invoke() {
        page.openPosterGeneration()
    }
}
