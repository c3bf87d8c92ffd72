/*
 * Holds the grid's inputs for NineGridImageView. Each setter except enableLoadEvents ignores an
 * equal value and otherwise calls back into the view, which restarts its load timer.
 * effectiveImageUrls gives the list that is actually rendered: trimmed, with blanks dropped,
 * capped at 9. For example, ["  a ", "", "b"] becomes ["a", "b"].
 */
package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.ComposeAttr

class NineGridImageAttr(private val view: NineGridImageView) : ComposeAttr() {
    /**
     * A plain field that triggers no view callback; the view reads it when it wires the image
     * events.
     */
    var enableLoadEvents: Boolean = false
    var targetEdge: Float = 0f
        set(value) {
            if (field == value) return
            field = value
            view.onRequestAttrsChanged()
        }

    var imageUrls: List<String> = emptyList()
        set(value) {
            if (field == value) return
            field = value
            view.onRequestAttrsChanged()
        }

    var cellGap: Float = 2f
        set(value) {
            if (field == value) return
            field = value
            view.onRequestAttrsChanged()
        }

    var cornerRadius: Float = 8f
        set(value) {
            if (field == value) return
            field = value
            view.onRequestAttrsChanged()
        }

    /**
     * An ARGB value that the view passes both to Color and into the request.
     */
    var backgroundColor: Long = 0xFFF5F5F5L
        set(value) {
            if (field == value) return
            field = value
            view.onRequestAttrsChanged()
        }

    internal fun effectiveImageUrls(): List<String> {
        return imageUrls
            .asSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .take(9)
            .toList()
    }
}
