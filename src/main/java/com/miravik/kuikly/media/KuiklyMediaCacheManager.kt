/*
 * Builds one process-wide media3 SimpleCache on first use and wraps upstream data sources so that
 * media reads go through it.
 */
package com.miravik.kuikly.media

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

internal object KuiklyMediaCacheManager {

    @Volatile
    private var cache: SimpleCache? = null

    fun getSimpleCache(context: Context): SimpleCache {
        // Double-checked locking on the volatile field makes sure only one SimpleCache is built,
        // since a SimpleCache holds its directory for a single instance.
        return cache ?: synchronized(this) {
            cache ?: buildCache(context.applicationContext).also { cache = it }
        }
    }

    private fun buildCache(context: Context): SimpleCache {
        // The external cache directory is used when it is available; otherwise the internal cache
        // directory is used.
        val cacheDir = File(context.externalCacheDir ?: context.cacheDir, "kuikly_media").apply {
            mkdirs()
        }
        return SimpleCache(
            cacheDir,
            // 2 GB
            LeastRecentlyUsedCacheEvictor(2_147_483_648L),
            StandaloneDatabaseProvider(context),
        )
    }

    fun buildCacheDataSourceFactory(
        context: Context,
        upstreamFactory: DataSource.Factory,
    ): DataSource.Factory {
        return CacheDataSource.Factory()
            .setCache(getSimpleCache(context))
            .setUpstreamDataSourceFactory(upstreamFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }
}
