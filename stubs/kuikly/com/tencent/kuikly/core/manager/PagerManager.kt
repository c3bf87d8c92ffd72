// Stand-in for Kuikly (not served by any registry): the live pagers by id, and their views by
// native ref.
package com.tencent.kuikly.core.manager

import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.pager.IPager
import com.tencent.kuikly.core.pager.Pager

object PagerManager {
    private val pagers = LinkedHashMap<String, Pager>()
    private val views = HashMap<Int, DeclarativeBaseView<*, *>>()

    fun getPager(pagerId: String): IPager = pagers[pagerId] ?: throw IllegalStateException("No pager with id $pagerId")

    /** The live pagers, oldest first (tests and the start command look into their trees). */
    fun livePagers(): List<Pager> = pagers.values.toList()

    /** The live pager with [pagerId], if any. */
    fun findPager(pagerId: String): Pager? = pagers[pagerId]

    internal fun addPager(pager: Pager) {
        pagers[pager.pagerId] = pager
    }

    internal fun removePager(pagerId: String) {
        pagers.remove(pagerId)
    }

    internal fun registerView(view: DeclarativeBaseView<*, *>) {
        views[view.nativeRef] = view
    }

    internal fun unregisterView(view: DeclarativeBaseView<*, *>) {
        views.remove(view.nativeRef)
    }

    internal fun viewWithNativeRef(nativeRef: Int): DeclarativeBaseView<*, *>? = views[nativeRef]
}
