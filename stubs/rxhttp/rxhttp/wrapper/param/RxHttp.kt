// Stand-in for the RxHttp request class that rxhttp-compiler generates for the app: GET with query
// parameters, POST form, POST JSON. A relative path is resolved against the app's default domain
// (NetUrl.BASE_URL, read when the request is built); headers and parameters are kept in order.
package rxhttp.wrapper.param

import com.obvodor.core.net.NetUrl
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import rxhttp.RxHttpPlugins

class RxHttp private constructor(private val kind: Kind, private val url: String) {

    /**
     * Only GET, form POST and JSON POST can be built, whereas RxHttp also offers PUT, PATCH and
     * DELETE requests in form and JSON.
     */
    private enum class Kind { GET, FORM, JSON }

    private val params = mutableListOf<Pair<String, Any?>>()
    private val headers = Headers.Builder()

    fun add(key: String, value: Any?): RxHttp {
        params += key to value
        return this
    }

    fun addAll(map: Map<String, *>): RxHttp {
        map.forEach { (key, value) -> add(key, value) }
        return this
    }

    fun addHeader(key: String, value: String): RxHttp {
        headers.add(key, value)
        return this
    }

    fun buildRequest(): Request {
        // The hook runs on every build here, whereas RxHttp lets a single request opt out of it.
        RxHttpPlugins.onParamAssembly?.invoke(this)
        val fullUrl = if (url.startsWith("http://") || url.startsWith("https://")) url
        else NetUrl.BASE_URL.trimEnd('/') + "/" + url.trimStart('/')
        val builder = Request.Builder().headers(headers.build())
        when (kind) {
            Kind.GET -> {
                val httpUrl = fullUrl.toHttpUrl().newBuilder()
                params.forEach { (k, v) -> httpUrl.addQueryParameter(k, v?.toString()) }
                builder.url(httpUrl.build()).get()
            }
            Kind.FORM -> {
                val form = FormBody.Builder()
                params.forEach { (k, v) -> form.add(k, v?.toString() ?: "") }
                builder.url(fullUrl).post(form.build())
            }
            Kind.JSON -> {
                val json = RxHttpPlugins.converter.gson.toJson(linkedMapOf(*params.toTypedArray()))
                builder.url(fullUrl).post(json.toRequestBody("application/json; charset=utf-8".toMediaType()))
            }
        }
        return builder.build()
    }

    companion object {
        @JvmStatic
        fun get(url: String) = RxHttp(Kind.GET, url)

        @JvmStatic
        fun postForm(url: String) = RxHttp(Kind.FORM, url)

        @JvmStatic
        fun postJson(url: String) = RxHttp(Kind.JSON, url)
    }
}
