// Stand-in for RxHttp's Kotlin extensions toAwait / toAwaitString.
package rxhttp

import com.google.gson.reflect.TypeToken
import rxhttp.wrapper.coroutines.CallAwait
import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.parse.Parser
import rxhttp.wrapper.parse.SmartParser

inline fun <reified T> RxHttp.toAwait(): CallAwait<T> =
    toAwait(SmartParser.wrap(object : TypeToken<T>() {}.type))

fun <T> RxHttp.toAwait(parser: Parser<T>): CallAwait<T> = CallAwait(this, parser)

fun RxHttp.toAwaitString(): CallAwait<String> = toAwait(SmartParser.wrap(String::class.java))
