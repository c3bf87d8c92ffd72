// Stand-in for RxHttp's Await and CallAwait: await() sends the request through the client given
// to RxHttpPlugins.init and parses the answer; cancelling the coroutine cancels the call.
package rxhttp.wrapper.coroutines

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import rxhttp.RxHttpPlugins
import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.parse.Parser

interface Await<T> {
    suspend fun await(): T
}

class CallAwait<T>(private val rxHttp: RxHttp, private val parser: Parser<T>) : Await<T> {

    override suspend fun await(): T {
        val request = rxHttp.buildRequest()
        // Only the method and URL are logged here, and only the status and URL at 145, whereas
        // RxHttp's own debug log also prints the request and response headers and bodies.
        RxHttpPlugins.log("${request.method} ${request.url}")
        val call = RxHttpPlugins.okHttpClient.newCall(request)
        return suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    cont.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    RxHttpPlugins.log("${response.code} ${request.url}")
                    val result = runCatching { response.use { parser.onParse(it) } }
                    result.exceptionOrNull()?.let { cont.resumeWithException(it) }
                        ?: cont.resume(result.getOrThrow())
                }
            })
        }
    }
}
