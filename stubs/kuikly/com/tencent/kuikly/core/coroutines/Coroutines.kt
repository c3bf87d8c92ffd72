// Stand-in for Kuikly (not served by any registry): the core's own small coroutines, written from
// the project's call sites. launch runs its block at once up to the first suspension; delays
// resume through the Android main Looper; a Job's cancel() resumes its pending suspension with a
// CancellationException (so finally blocks run) and stops it there.
package com.tencent.kuikly.core.coroutines

import com.tencent.kuikly.core.base.PagerScope
import com.tencent.kuikly.core.timer.MainQueue
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.startCoroutine
import kotlin.coroutines.suspendCoroutine
import java.util.concurrent.CancellationException

interface CoroutineScope

object GlobalScope : CoroutineScope

interface Job {
    fun cancel()
}

/** A scope whose coroutines are cancelled with the owner's pager (see [cancelAll]). */
class LifecycleScope(private val owner: PagerScope) : CoroutineScope {
    private val jobs = LinkedHashSet<LaunchedJob>()

    internal fun add(job: LaunchedJob) {
        jobs.add(job)
        scopes.getOrPut(owner.pagerId) { LinkedHashSet() }.add(this)
    }

    internal fun remove(job: LaunchedJob) {
        jobs.remove(job)
    }

    fun cancel() {
        jobs.toList().forEach { it.cancel() }
        jobs.clear()
    }

    companion object {
        private val scopes = HashMap<String, MutableSet<LifecycleScope>>()

        /** Cancels the coroutines of every LifecycleScope of [pagerId]. */
        fun cancelAll(pagerId: String) {
            scopes.remove(pagerId)?.forEach { it.cancel() }
        }
    }
}

internal class LaunchedJob(private val scope: CoroutineScope) : Job, Continuation<Unit>, CoroutineContext.Element {
    var cancelled = false
        private set
    private var done = false
    /** Set while suspended at a cancellable point: resumes it with a CancellationException. */
    var onCancel: (() -> Unit)? = null

    override val key: CoroutineContext.Key<*> get() = Key
    override val context: CoroutineContext get() = this

    override fun resumeWith(result: Result<Unit>) {
        done = true
        (scope as? LifecycleScope)?.remove(this)
        val error = result.exceptionOrNull()
        if (error != null && error !is CancellationException) throw error
    }

    override fun cancel() {
        if (done || cancelled) return
        cancelled = true
        val c = onCancel
        onCancel = null
        c?.invoke()
    }

    companion object Key : CoroutineContext.Key<LaunchedJob>
}

fun CoroutineScope.launch(block: suspend CoroutineScope.() -> Unit): Job {
    val job = LaunchedJob(this)
    (this as? LifecycleScope)?.add(job)
    block.startCoroutine(this, job)
    return job
}

/** Suspends for [timeMs] ms on the main Looper. */
@Suppress("UnusedReceiverParameter")
suspend fun CoroutineScope.delay(timeMs: Int) {
    val job = coroutineContext[LaunchedJob]
    if (job?.cancelled == true) throw CancellationException()
    suspendCoroutine<Unit> { c ->
        val r = Runnable {
            job?.onCancel = null
            c.resume(Unit)
        }
        job?.onCancel = {
            MainQueue.handler.removeCallbacks(r)
            c.resumeWithException(CancellationException())
        }
        MainQueue.handler.postDelayed(r, timeMs.coerceAtLeast(0).toLong())
    }
}

/**
 * Suspends until [block] resumes the continuation (exactly once). If the job is cancelled
 * meanwhile, the coroutine resumes with a CancellationException and a later resume is ignored.
 */
@Suppress("UnusedReceiverParameter")
suspend fun <T> CoroutineScope.suspendCancellableCoroutine(block: (continuation: Continuation<T>, Any?) -> Unit): T {
    val job = coroutineContext[LaunchedJob]
    if (job?.cancelled == true) throw CancellationException()
    return suspendCoroutine { c ->
        var finished = false
        val once = object : Continuation<T> {
            override val context: CoroutineContext get() = c.context
            override fun resumeWith(result: Result<T>) {
                if (finished) return
                finished = true
                job?.onCancel = null
                c.resumeWith(result)
            }
        }
        job?.onCancel = { once.resumeWith(Result.failure(CancellationException())) }
        block(once, null)
    }
}
