/*
 * Builds a media3 DataSource factory on top of the shared OkHttp client. When the starting URI
 * carries dis_k, dis_t and a host, each data source it creates is wrapped in
 * TokenAppendingDataSource. The tokens and host are read once in build and captured by the
 * factory, so every later request to that host uses the same token values.
 */
package com.miravik.kuikly.media

import android.content.Context
import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.okhttp.OkHttpDataSource
import java.io.IOException

internal object KuiklyMediaUpstreamDataSource {

    fun build(context: Context, uri: Uri?): DataSource.Factory {
        val okHttpClient = KuiklyMediaOkHttpClientProvider.get(context)
        val okHttpFactory = OkHttpDataSource.Factory(okHttpClient)

        val disK = uri?.getQueryParameter("dis_k")
        val disT = uri?.getQueryParameter("dis_t")
        val uriHost = uri?.host
        // All three values must be non-blank; otherwise the factory hands out plain OkHttp
        // sources.
        val shouldAppendToken = !disK.isNullOrBlank() && !disT.isNullOrBlank() &&
                !uriHost.isNullOrBlank()

        return DataSource.Factory {
            val base = okHttpFactory.createDataSource()
            if (shouldAppendToken) {
                // The non-null assertions hold because shouldAppendToken already checked all three
                // values.
                TokenAppendingDataSource(base, uriHost!!, disK!!, disT!!)
            } else {
                base
            }
        }
    }

    // Adds the dis_k/dis_t tokens to requests on the token host that don't already carry both.
    private class TokenAppendingDataSource(
        private val upstream: DataSource,
        private val tokenHost: String,
        private val disK: String,
        private val disT: String,
    ) : DataSource {

        /**
         * After open, this reports the upstream's URI, which is the rewritten one whenever tokens
         * were added.
         */
        override fun getUri(): Uri? = upstream.uri

        override fun addTransferListener(transferListener: TransferListener) {
            upstream.addTransferListener(transferListener)
        }

        @Throws(IOException::class)
        override fun open(dataSpec: DataSpec): Long {
            val specUri = dataSpec.uri
            if (specUri.host != tokenHost) {
                return upstream.open(dataSpec)
            }
            val hasK = specUri.getQueryParameter("dis_k") != null
            val hasT = specUri.getQueryParameter("dis_t") != null
            // A request is left as it is only when both parameters are present. If just one is
            // present, both tokens are still added in front of the existing query.
            if (hasK && hasT) {
                return upstream.open(dataSpec)
            }

            val originalQuery = specUri.encodedQuery
            // The tokens are URI-encoded and placed before the original encoded query. For
            // example, "a=1" becomes "dis_k=K&dis_t=T&a=1".
            val tokenQuery = "dis_k=${Uri.encode(disK)}&dis_t=${Uri.encode(disT)}"
            val encodedQuery = if (!originalQuery.isNullOrBlank()) {
                "$tokenQuery&$originalQuery"
            } else {
                tokenQuery
            }
            val newUri = specUri.buildUpon().encodedQuery(encodedQuery).build()
            // Only the URI is replaced; the rest of the DataSpec, such as position and length, is
            // copied by buildUpon.
            val updatedSpec = dataSpec.buildUpon().setUri(newUri).build()
            return upstream.open(updatedSpec)
        }

        @Throws(IOException::class)
        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            return upstream.read(buffer, offset, length)
        }

        override fun close() {
            upstream.close()
        }
    }
}
