// Stand-in for Kuikly (not served by any registry): what tests and the start command use to look
// into a page's view tree: find views by text or by class, fire an event as a touch would (on the
// view or the nearest ancestor that handles it), and print the tree as text.
package com.tencent.kuikly.core.base

/** This view and all views below it, depth first. */
fun DeclarativeBaseView<*, *>.allViews(): List<DeclarativeBaseView<*, *>> {
    val out = ArrayList<DeclarativeBaseView<*, *>>()
    fun walk(v: DeclarativeBaseView<*, *>) {
        out.add(v)
        if (v is ViewContainer<*, *>) v.childViews.forEach { walk(it) }
    }
    walk(this)
    return out
}

/** The views below (or at) this one whose "text" prop is [text]. */
fun DeclarativeBaseView<*, *>.findViewsByText(text: String): List<DeclarativeBaseView<*, *>> =
    allViews().filter { it.attr.getProp("text") == text }

/** The views below (or at) this one of class [type] or a subclass. */
fun <T : DeclarativeBaseView<*, *>> DeclarativeBaseView<*, *>.findViews(type: Class<T>): List<T> =
    allViews().filterIsInstance(type)

/** Fires [eventName] on this view, or on the nearest ancestor with a handler for it; false if none has one. */
fun DeclarativeBaseView<*, *>.dispatchEvent(eventName: String, data: Any? = null): Boolean {
    var view: DeclarativeBaseView<*, *>? = this
    while (view != null) {
        if (view.event.fireEvent(eventName, data)) return true
        view = view.parentView
    }
    return false
}

/** The tree as indented text: each view's class, its text prop and the events it handles. */
fun DeclarativeBaseView<*, *>.treeText(): String {
    val sb = StringBuilder()
    fun walk(v: DeclarativeBaseView<*, *>, depth: Int) {
        sb.append("  ".repeat(depth)).append(v.javaClass.simpleName)
        v.attr.getProp("text")?.let { sb.append(" \"").append(it).append('"') }
        val events = v.event.handlerEntries().keys
        if (events.isNotEmpty()) sb.append(" ").append(events)
        sb.append('\n')
        if (v is ViewContainer<*, *>) v.childViews.forEach { walk(it, depth + 1) }
    }
    walk(this, 0)
    return sb.toString()
}
