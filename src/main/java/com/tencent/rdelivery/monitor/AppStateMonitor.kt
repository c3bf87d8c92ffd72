/*
 * Watches the whole app process through ProcessLifecycleOwner and passes foreground and background
 * changes to registered listeners. Each instance registers itself in init, so it receives events
 * from construction on.
 */
package com.tencent.rdelivery.monitor

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.concurrent.CopyOnWriteArrayList

class AppStateMonitor : LifecycleObserver {
    interface AppStateChangeListener {
        fun onEnterForeground()
        fun onEnterBackground()
    }

    /**
     * CopyOnWriteArrayList lets listeners be added or removed, even from inside a callback, while
     * forEach walks a snapshot.
     */
    private val listeners: MutableList<AppStateChangeListener> = CopyOnWriteArrayList()

    init {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    /**
     * Duplicates are kept, so adding a listener twice notifies it twice.
     */
    fun addListener(listener: AppStateChangeListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: AppStateChangeListener) {
        listeners.remove(listener)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private fun onAppBackground() {
        listeners.forEach {
            it.onEnterBackground()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private fun onAppForeground() {
        listeners.forEach {
            it.onEnterForeground()
        }
    }
}
