/*
 * Runs Kuikly sub-thread tasks on a fixed pool of three threads, created lazily on first use and
 * shared by all instances through the companion; stackSize reports 8 MiB (8,388,608 bytes).
 */
package com.miravik.kuikly.adapters

import com.tencent.kuikly.core.render.android.adapter.IKRThreadAdapter
import java.util.concurrent.Executors

class KRThreadAdapter : IKRThreadAdapter {

    override fun executeOnSubThread(task: () -> Unit) {
        threadPoolExecutor.execute {
            task()
        }
    }

    override fun stackSize(): Long {
        return STACK_SIZE_BYTES
    }

    companion object {
        private const val THREAD_POOL_SIZE = 3
        private const val STACK_SIZE_BYTES = 8L * 1024 * 1024
        private val threadPoolExecutor by lazy {
            Executors.newFixedThreadPool(THREAD_POOL_SIZE)
        }
    }
}
