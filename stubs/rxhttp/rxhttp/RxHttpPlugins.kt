// Stand-in for RxHttp's RxHttpPlugins (RxHttp is served by no registry): holds the OkHttpClient,
// the converter and the hook that every request passes before it is sent. Written from the app's
// calls (RxHttpInit).
package rxhttp

import android.util.Log
import okhttp3.OkHttpClient
import rxhttp.wrapper.converter.GsonConverter
import rxhttp.wrapper.param.RxHttp

object RxHttpPlugins {
    internal var okHttpClient: OkHttpClient = OkHttpClient()
    internal var converter: GsonConverter = GsonConverter.create(com.google.gson.Gson())
    internal var onParamAssembly: ((RxHttp) -> Unit)? = null
    private var debug = false

    @JvmStatic
    fun init(client: OkHttpClient): RxHttpPlugins {
        okHttpClient = client
        return this
    }

    /** With debug on, each request and the status it got are logged (tag RxHttp). */
    fun setDebug(debug: Boolean, segmentPrint: Boolean, indentSpaces: Int): RxHttpPlugins {
        this.debug = debug
        return this
    }

    fun setConverter(converter: GsonConverter): RxHttpPlugins {
        this.converter = converter
        return this
    }

    fun setOnParamAssembly(block: (RxHttp) -> Unit): RxHttpPlugins {
        onParamAssembly = block
        return this
    }

    internal fun log(message: String) {
        if (debug) Log.d("RxHttp", message)
    }
}
