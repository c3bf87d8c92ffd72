/*
 * Holds one OkHttpClient for media requests, built on first use with double-checked locking. It
 * has 20-second connect, read and write timeouts and a Chucker interceptor.
 */
package com.miravik.kuikly.media

import android.content.Context
import com.obvodor.core.net.createChuckerInterceptor
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

internal object KuiklyMediaOkHttpClientProvider {

    @Volatile
    private var client: OkHttpClient? = null

    fun get(context: Context): OkHttpClient {
        return client ?: synchronized(this) {
            // The application context is used so that the cached client does not hold on to a
            // caller's Activity.
            client ?: build(context.applicationContext).also { client = it }
        }
    }

    private fun build(context: Context): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(createChuckerInterceptor(context))
            .build()
    }
}
