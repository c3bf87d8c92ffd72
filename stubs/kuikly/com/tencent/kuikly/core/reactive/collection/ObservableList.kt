// Stand-in for Kuikly (not served by any registry): the observable list behind `vfor`. Reads
// inside an observer register the list; each change re-runs the observers that read it.
package com.tencent.kuikly.core.reactive.collection

import com.tencent.kuikly.core.reactive.ObservableSource

class ObservableList<T> : AbstractMutableList<T>() {
    private val items = ArrayList<T>()
    private val source = ObservableSource()

    override val size: Int
        get() {
            source.track()
            return items.size
        }

    override fun get(index: Int): T {
        source.track()
        return items[index]
    }

    override fun set(index: Int, element: T): T {
        val old = items.set(index, element)
        if (old != element) source.changed()
        return old
    }

    override fun add(index: Int, element: T) {
        items.add(index, element)
        source.changed()
    }

    override fun removeAt(index: Int): T {
        val old = items.removeAt(index)
        source.changed()
        return old
    }

    override fun addAll(elements: Collection<T>): Boolean = addAll(items.size, elements)

    override fun addAll(index: Int, elements: Collection<T>): Boolean {
        if (elements.isEmpty()) return false
        items.addAll(index, elements)
        source.changed()
        return true
    }

    override fun clear() {
        if (items.isEmpty()) return
        items.clear()
        source.changed()
    }

    /** Makes the list hold [newList]'s items in order, as one change. */
    fun diffUpdate(newList: List<T>, areItemsTheSame: (T, T) -> Boolean) {
        if (items.size == newList.size && items.indices.all { areItemsTheSame(items[it], newList[it]) && items[it] == newList[it] }) return
        items.clear()
        items.addAll(newList)
        source.changed()
    }
}
