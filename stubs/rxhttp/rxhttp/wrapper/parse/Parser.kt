// Stand-in for RxHttp's Parser and SmartParser: reads an OkHttp response into a value of the
// asked type. A status outside 2xx throws an IOException that names the status.
package rxhttp.wrapper.parse

import java.io.IOException
import java.lang.reflect.Type
import okhttp3.Response
import rxhttp.RxHttpPlugins

fun interface Parser<T> {
    fun onParse(response: Response): T
}

class SmartParser<T> private constructor(private val type: Type) : Parser<T> {

    @Suppress("UNCHECKED_CAST")
    override fun onParse(response: Response): T {
        val body = response.body?.string() ?: ""
        if (!response.isSuccessful) {
            throw IOException("HTTP ${response.code} ${response.message}: ${response.request.url}")
        }
        if (type == String::class.java) return body as T
        return RxHttpPlugins.converter.convert(body, type)
    }

    companion object {
        @JvmStatic
        fun <T> wrap(type: Type): Parser<T> = SmartParser(type)
    }
}
