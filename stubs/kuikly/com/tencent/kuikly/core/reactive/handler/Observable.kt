// Stand-in for Kuikly (not served by any registry): `by observable(...)` and
// `by observableList()`, usable on any class (pages, views, view models). Reading one inside an
// observer (attr block, vif condition, vbind value, vfor list) registers it; a write of a
// different value re-runs those observers.
package com.tencent.kuikly.core.reactive.handler

import com.tencent.kuikly.core.reactive.ObservableSource
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.collection.ObservableList
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

private class ObservableProperty<T>(private var value: T) : ReadWriteProperty<Any?, T> {
    private val source = ObservableSource()

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        source.track()
        return value
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        if (this.value == value) return
        this.value = value
        source.changed()
    }
}

fun <T> observable(init: T): ReadWriteProperty<Any?, T> = ObservableProperty(init)

@Suppress("UNUSED_PARAMETER")
fun <T> observable(mode: ObservableThreadSafetyMode, init: T): ReadWriteProperty<Any?, T> = ObservableProperty(init)

@Suppress("UNUSED_PARAMETER")
fun <T> observableList(mode: ObservableThreadSafetyMode = ObservableThreadSafetyMode.NONE): ReadWriteProperty<Any?, ObservableList<T>> =
    ObservableProperty(ObservableList())
