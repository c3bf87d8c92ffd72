/*
 * Condition for showing a marker body: true when no marker is being edited, or when this marker is
 * the one being edited.
 */
package com.miravik.kuikly.shared.pages.redraw

internal class MarkerVisibleCheck(
    private val page: RedrawPage,
    private val marker: RedrawMarker,
) : () -> Boolean {
    override fun invoke(): Boolean = page.vm.editingMarkerId == null || page.vm.editingMarkerId == marker.id
}
