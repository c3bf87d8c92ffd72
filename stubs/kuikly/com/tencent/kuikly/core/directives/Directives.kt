// Stand-in for Kuikly (not served by any registry): vif / velseif / velse, vfor / vforIndex and
// vbind, written from the project's call sites. Each adds a container whose content follows the
// observables read by its condition, list or value: a change rebuilds the content (only when the
// chosen branch, the list's items or the bound value actually changed).
package com.tencent.kuikly.core.directives

import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.Event
import com.tencent.kuikly.core.reactive.ReactiveObserver
import com.tencent.kuikly.core.reactive.collection.ObservableList

abstract class DirectivesView : ViewContainer<ContainerAttr, Event>() {
    override fun createAttr() = ContainerAttr()
    override fun createEvent() = Event()
    override fun viewName() = "KRView"
}

/** One branch of a vif / velseif / velse chain. */
class ConditionView internal constructor(internal val group: ConditionGroup) : DirectivesView()

internal class ConditionGroup {
    private val branches = ArrayList<Pair<() -> Boolean, ConditionView.() -> Unit>>()
    private val views = ArrayList<ConditionView>()
    private var active = -2
    private var observerOwner: ConditionView? = null

    fun add(parent: ViewContainer<*, *>, condition: () -> Boolean, init: ConditionView.() -> Unit) {
        val view = ConditionView(this)
        parent.addChild(view) {}
        branches.add(condition to init)
        views.add(view)
        val owner = observerOwner
        if (owner == null) {
            observerOwner = view
            view.observe { evaluate() }
        } else {
            owner.rerunObservers()
        }
    }

    private fun evaluate() {
        val index = branches.indexOfFirst { it.first() }
        if (index == active) return
        ReactiveObserver.untracked {
            views.getOrNull(active)?.removeAllChildren()
            active = index
            if (index >= 0) views[index].apply(branches[index].second)
        }
    }
}

fun ViewContainer<*, *>.vif(condition: () -> Boolean, init: ConditionView.() -> Unit) {
    ConditionGroup().add(this, condition, init)
}

fun ViewContainer<*, *>.velseif(condition: () -> Boolean, init: ConditionView.() -> Unit) {
    previousCondition().add(this, condition, init)
}

fun ViewContainer<*, *>.velse(init: ConditionView.() -> Unit) {
    previousCondition().add(this, { true }, init)
}

private fun ViewContainer<*, *>.previousCondition(): ConditionGroup =
    (childViews.lastOrNull() as? ConditionView)?.group ?: throw IllegalStateException("velseif / velse must follow vif")

/** The items of a vfor / vforIndex. */
class LoopDirectivesView internal constructor() : DirectivesView()

fun <T> ViewContainer<*, *>.vfor(items: () -> ObservableList<T>, itemBuilder: LoopDirectivesView.(item: T) -> Unit) {
    vforIndex(items) { item, _, _ -> itemBuilder(item) }
}

fun <T> ViewContainer<*, *>.vforIndex(items: () -> ObservableList<T>, itemBuilder: LoopDirectivesView.(item: T, index: Int, count: Int) -> Unit) {
    val loop = LoopDirectivesView()
    addChild(loop) {}
    var shown: List<T>? = null
    loop.observe {
        val current = items().toList()
        val last = shown
        if (last != null && last.size == current.size && last.indices.all { last[it] === current[it] }) return@observe
        shown = current
        ReactiveObserver.untracked {
            loop.removeAllChildren()
            current.forEachIndexed { index, item -> loop.itemBuilder(item, index, current.size) }
        }
    }
}

/** The content of a vbind, rebuilt when the bound value changes. */
class BindDirectivesView internal constructor() : DirectivesView()

fun <T> ViewContainer<*, *>.vbind(value: () -> T, init: ViewContainer<*, *>.() -> Unit) {
    val bind = BindDirectivesView()
    addChild(bind) {}
    var first = true
    var last: T? = null
    bind.observe {
        val v = value()
        if (!first && v == last) return@observe
        first = false
        last = v
        ReactiveObserver.untracked {
            bind.removeAllChildren()
            bind.init()
        }
    }
}
