// Stand-in for Kuikly (not served by any registry): the observer machinery under observable
// properties and lists, written for the project's attr blocks, vif conditions, vbind values and
// vfor lists. A block run through a ReactiveObserver records every observable it reads; a write
// to one of them runs the block again, at once, on the caller's (main) thread.
package com.tencent.kuikly.core.reactive

enum class ObservableThreadSafetyMode { NONE }

/** One observable value (a property or a list): who read it, and whom to re-run when it changes. */
class ObservableSource {
    private val observers = LinkedHashSet<ReactiveObserver>()

    fun track() {
        val o = ReactiveObserver.current ?: return
        if (observers.add(o)) o.sources.add(this)
    }

    fun changed() {
        if (observers.isEmpty()) return
        for (o in observers.toList()) o.run()
    }

    internal fun forget(o: ReactiveObserver) {
        observers.remove(o)
    }
}

/** A block that re-runs when an observable that it read during its last run changes. */
class ReactiveObserver(private val block: () -> Unit) {
    internal val sources = HashSet<ObservableSource>()
    private var running = false
    var disposed = false
        private set

    /** Runs the block, recording what it reads. A run that is already under way is not restarted. */
    fun run() {
        if (disposed || running) return
        clearSources()
        running = true
        val previous = current
        current = this
        try {
            block()
        } finally {
            current = previous
            running = false
        }
    }

    fun dispose() {
        disposed = true
        clearSources()
    }

    private fun clearSources() {
        for (s in sources) s.forget(this)
        sources.clear()
    }

    companion object {
        /** The observer whose block is running, if any (the main thread only). */
        var current: ReactiveObserver? = null
            private set

        /** Runs [block] with no observer recording its reads. */
        fun <T> untracked(block: () -> T): T {
            val previous = current
            current = null
            try {
                return block()
            } finally {
                current = previous
            }
        }
    }
}
