/*
 * A callback that opens nine-grid generation on the given page when invoked.
 */
package com.miravik.kuikly.shared.pages.main

private class MainTabPageOpenNineGrid(
    private val page: MainTabPage,
) : () -> Unit {
    override fun invoke() {
        page.openNineGridGeneration()
    }
}
