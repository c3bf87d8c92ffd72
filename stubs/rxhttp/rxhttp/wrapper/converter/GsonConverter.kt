// Stand-in for RxHttp's GsonConverter: turns a response body into the asked type, and request
// values into JSON, with the Gson it was created with.
package rxhttp.wrapper.converter

import com.google.gson.Gson
import java.lang.reflect.Type

class GsonConverter private constructor(val gson: Gson) {

    fun <T> convert(body: String, type: Type): T = gson.fromJson(body, type)

    companion object {
        @JvmStatic
        fun create(gson: Gson): GsonConverter = GsonConverter(gson)
    }
}
