/*
 * A callback that opens redraw on the given page when invoked.
 */
package com.miravik.kuikly.shared.pages.main

private class MainTabPageOpenRedraw(
    private val page: MainTabPage,
) : () -> Unit {
    override fun invoke() {
        page.openRedraw()
    }
}
