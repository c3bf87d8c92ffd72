/*
 * Keeps large page-data strings in process memory under generated keys, so intents carry only the
 * key. Callers check shouldStore and call put, and the receiving side calls get, then remove. At
 * most 16 entries are kept, and the oldest are dropped first.
 */
package com.miravik.kuikly.result

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * 管理大型 pageData 的临时存储，避免通过 Activity Intent 传递超过 Binder 限制的数据。
 * 使用唯一 key 映射到原始 JSON 字符串，支持接收后的读取/清理。
 */
object KuiklyPageDataStore {
    private const val MAX_ENTRIES = 16
    private const val EXTRA_PAGE_DATA_MAX_CHARS = 64 * 1024

    private val sequence = AtomicLong(0)

    private data class Entry(val value: String, val order: Long)

    private val entries = ConcurrentHashMap<String, Entry>()

    fun shouldStore(pageData: String): Boolean {
        return pageData.length > EXTRA_PAGE_DATA_MAX_CHARS
    }

    fun put(pageData: String): String {
        // Timestamp, counter and random UUID together keep keys distinct.
        val key = "${System.currentTimeMillis()}-${sequence.incrementAndGet()}-${UUID.randomUUID()}"
        entries[key] = Entry(pageData, sequence.get())
        trimIfNeeded()
        return key
    }

    fun get(key: String?): String? {
        val safeKey = key?.takeIf { it.isNotBlank() } ?: return null
        return entries[safeKey]?.value
    }

    fun remove(key: String?) {
        val safeKey = key?.takeIf { it.isNotBlank() } ?: return
        entries.remove(safeKey)
    }

    // 超出上限时按写入顺序移除最早的条目
    private fun trimIfNeeded() {
        val overflow = entries.size - MAX_ENTRIES
        if (overflow <= 0) {
            return
        }
        // E.g. with 18 entries, overflow is 2 and the two entries with the lowest order are
        // removed.
        entries.entries
            .sortedBy { it.value.order }
            .take(overflow)
            .forEach { entries.remove(it.key) }
    }
}
