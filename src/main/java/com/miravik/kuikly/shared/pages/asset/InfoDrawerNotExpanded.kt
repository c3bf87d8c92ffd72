/*
 * Condition callback that is true while the page's info drawer is collapsed.
 */
package com.miravik.kuikly.shared.pages.asset

internal class InfoDrawerNotExpanded(private val ctx: AssetPreviewPage) : () -> Boolean {
    override fun invoke(): Boolean {
        return !ctx.isInfoDrawerExpanded
    }

}
