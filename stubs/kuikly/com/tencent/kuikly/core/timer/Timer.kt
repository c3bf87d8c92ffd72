// Stand-in for Kuikly (not served by any registry): setTimeout / clearTimeout on the Android main
// Looper (under Robolectric, its paused looper: a test advances the clock to run them).
package com.tencent.kuikly.core.timer

import android.os.Handler
import android.os.Looper

/** The main-thread queue that timers and coroutine delays use. */
object MainQueue {
    val handler: Handler by lazy { Handler(Looper.getMainLooper()) }
    private var nextRef = 0
    private val timeouts = HashMap<String, Pair<String, Runnable>>()

    internal fun post(pagerId: String, delayMs: Int, callback: () -> Unit): String {
        val ref = "timeout_${++nextRef}"
        val runnable = Runnable {
            timeouts.remove(ref)
            callback()
        }
        timeouts[ref] = pagerId to runnable
        handler.postDelayed(runnable, delayMs.coerceAtLeast(0).toLong())
        return ref
    }

    internal fun cancel(ref: String) {
        timeouts.remove(ref)?.let { handler.removeCallbacks(it.second) }
    }

    /** Cancels every pending timeout of a pager (when it is destroyed). */
    fun cancelAll(pagerId: String) {
        timeouts.filterValues { it.first == pagerId }.keys.forEach { cancel(it) }
    }
}

/** Runs [callback] on the main thread after [timeout] ms; returns a ref for clearTimeout. */
fun setTimeout(pagerId: String, timeout: Int, callback: () -> Unit): String = MainQueue.post(pagerId, timeout, callback)

fun clearTimeout(ref: String) = MainQueue.cancel(ref)
