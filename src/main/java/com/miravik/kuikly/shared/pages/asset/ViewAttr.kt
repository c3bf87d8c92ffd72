package com.miravik.kuikly.shared.pages.asset

/**
 * A view or attribute step of the asset preview written as a class: [body] runs on the view or the
 * attributes it is handed, so an instance can be passed wherever the DSL takes an init block.
 */
internal abstract class ViewAttr<T> : (T) -> Unit {
    abstract fun body(view: T)

    override fun invoke(view: T) = body(view)
}
