/*
 * Buffers report records and sends them in batches through the transport, with every read and
 * write of the buffer run on one daemon scheduler thread. A batch is sent once the buffer reaches
 * batchSize or when the fixed-rate timer fires. The transport's completion callback is posted back
 * onto the same thread to clear isFlushing, so at most one send is in flight at a time.
 */
package com.miravik.zhiyan

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

internal class ZhiyanReportQueue(
    private val batchSize: Int,
    private val flushInterval: Long,
    private val maxQueueSize: Int,
    private val sampleRate: Double,
    private val transport: ZhiyanTransport,
    private val logger: ZhiyanLogger
) {
    private val queue = mutableListOf<ZhiyanReportData>()
    private var timerFuture: ScheduledFuture<*>? = null
    /**
     * Set while a batch is with the transport; flushes requested meanwhile return early and leave
     * records queued for the next trigger.
     */
    private var isFlushing = false

    private val serialExecutor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "ZhiyanReportQueue").also { it.isDaemon = true }
        }

    init {
        startTimer()
    }

    fun enqueue(data: ZhiyanReportData) {
        serialExecutor.execute {
            // Keeps a record with probability sampleRate, e.g. at 0.25 about one record in four
            // passes; at 1.0 or above none are dropped.
            if (sampleRate < 1.0 && Math.random() > sampleRate) {
                logger.debug("数据被采样丢弃: ${data.name}")
                return@execute
            }
            if (queue.size >= maxQueueSize) {
                logger.warn("队列已满 ($maxQueueSize)，丢弃最早的数据")
                queue.removeAt(0)
            }
            queue.add(data)
            logger.debug("数据入队: ${data.name}，当前队列长度: ${queue.size}")
            if (queue.size >= batchSize) {
                performFlush(null)
            }
        }
    }

    private fun performFlush(callback: (() -> Unit)?) {
        if (isFlushing || queue.isEmpty()) {
            callback?.invoke()
            return
        }
        isFlushing = true
        // Snapshot then clear, so records enqueued during the send start a new batch; a failed
        // send does not put them back.
        val toSend = queue.toMutableList()
        queue.clear()
        logger.debug("开始发送 ${toSend.size} 条数据")
        val maps = toSend.map { it.toMap() }
        transport.send(maps) { success ->
            serialExecutor.execute {
                isFlushing = false
                if (!success) {
                    logger.warn("发送失败，${toSend.size} 条数据将被丢弃")
                }
                callback?.invoke()
            }
        }
    }

    private fun startTimer() {
        if (flushInterval > 0) {
            timerFuture = serialExecutor.scheduleAtFixedRate(
                { performFlush(null) },
                flushInterval,
                flushInterval,
                TimeUnit.MILLISECONDS
            )
        }
    }
}
