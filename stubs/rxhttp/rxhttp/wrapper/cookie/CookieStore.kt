// Stand-in for RxHttp's CookieStore: an OkHttp CookieJar that keeps the cookies servers set, per
// host, and saves them under the given directory so that they outlive the process.
package rxhttp.wrapper.cookie

import java.io.File
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class CookieStore(private val directory: File) : CookieJar {
    private val cookies = mutableMapOf<String, MutableList<Cookie>>()

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val kept = load(url).filter { old -> cookies.none { it.name == old.name && it.path == old.path } }
        val all = (kept + cookies).filter { it.expiresAt > System.currentTimeMillis() }.toMutableList()
        this.cookies[url.host] = all
        runCatching {
            directory.mkdirs()
            File(directory, url.host).writeText(all.filter { it.persistent }.joinToString("\n"))
        }
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> =
        load(url).filter { it.expiresAt > System.currentTimeMillis() && it.matches(url) }

    private fun load(url: HttpUrl): MutableList<Cookie> = cookies.getOrPut(url.host) {
        val file = File(directory, url.host)
        if (!file.isFile) return@getOrPut mutableListOf()
        file.readLines().mapNotNull { Cookie.parse(url, it) }.toMutableList()
    }
}
