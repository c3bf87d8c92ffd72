/*
 * Condition for the vif: true only while the view model's editingMarkerId is null.
 */
package com.miravik.kuikly.shared.pages.redraw

internal class EditingMarkerIdIsNull(
    private val page: RedrawPage,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return page.vm.editingMarkerId == null
    }
}
