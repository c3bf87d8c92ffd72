/*
 * Builds the app's one shared OkHttpClient, hands it to RxHttp, and then starts a one-off
 * background sync of server time. init must run before getOkHttpClient, which throws otherwise.
 * Modules must fill extraInterceptors before init, because the list is only copied into the
 * builder while the client is built. The time sync uses a separate short-timeout client against
 * NetUrl.getCurrentDomain and passes the response's Date header to TimeSyncManager.
 */
package com.obvodor.core.net

import android.app.Application
import android.util.Log
import com.obvodor.core.appContext
import com.obvodor.core.net.interception.HttpTokenInterceptor
import com.obvodor.core.net.interception.LoggingInterceptor
import com.obvodor.core.net.interception.SignatureInterceptor
import com.obvodor.core.net.interception.UserAgentInterceptor
import com.obvodor.ext.util.mmkv
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import rxhttp.RxHttpPlugins
import rxhttp.wrapper.converter.GsonConverter
import rxhttp.wrapper.cookie.CookieStore

object RxHttpInit {
    /**
     * Stays null until init, and is volatile so threads other than the one running init see the
     * assigned client.
     */
    @Volatile
    private var sharedOkHttpClient: OkHttpClient? = null

    /**
     * 需要在初始化 RxHttp 前注册的额外拦截器（例如来自模块的自定义拦截器）
     */
    val extraInterceptors: MutableList<Interceptor> = mutableListOf()

    @JvmStatic
    fun getOkHttpClient(): OkHttpClient {
        // Fails fast with IllegalStateException instead of building a client lazily with different
        // settings.
        return sharedOkHttpClient ?: throw IllegalStateException("RxHttpInit.init(Application) must be called first")
    }
    
    /**
     * Returns a new Gson on every call.
     */
    fun getCustomGson(): Gson {
        return GsonBuilder()
            .disableHtmlEscaping() // 禁用 HTML 转义，确保中文和特殊字符原样显示
            .create()
    }

    fun init(application: Application) {
        // Calling init again builds a new client, replaces the shared one and re-runs
        // RxHttpPlugins.init with it.
        val okHttpClient = getDefaultOkHttpClient(application).build()
        sharedOkHttpClient = okHttpClient
        RxHttpPlugins.init(okHttpClient)
            .setDebug(true, false, 2)
            .setConverter(GsonConverter.create(getCustomGson()))
            .setOnParamAssembly { param ->
                Log.w("RxHttpInit", "addHeader Authorization")
                // Runs as each request is assembled, so the token is read from mmkv per request
                // and a newly saved token is picked up without re-initializing.
                param.addHeader("Authorization", "Bearer " + mmkv.decodeString("BASE_ACCESS_TOKEN"))
                param.addHeader("deviceType", "android")
            }

        // 初始化服务器时间同步（在后台线程执行，避免阻塞主线程）
        initializeServerTimeSync(application)
    }

    /**
     * 在应用启动时同步服务器时间
     *
     * 策略：
     * 1. 在专用线程中执行，避免阻塞主线程 / Application.onCreate
     * 2. 使用独立的短超时 OkHttpClient（5秒），不复用主 client
     * 3. 这是可选功能，失败不影响 App 正常运行
     * 4. 首次同步失败时，TimeSyncManager 会使用本地时间作为 fallback（见 getServerTimestamp）
     */
    private fun initializeServerTimeSync(application: Application) {
        // Started without being joined, so init returns at once and the sync finishes at some
        // later time.
        Thread {
            try {
                val baseUrl = NetUrl.getCurrentDomain()
                Log.w("initEnvironment", baseUrl)
                // Built fresh for this one call. It has no cookie jar and none of the main
                // client's token, signature or extra interceptors.
                val syncClient = OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .addInterceptor(createChuckerInterceptor(application)) // 与主 client 一致，便于调试
                    .build()

                // Targets the bare domain, not BASE_URL. Only the response headers are needed.
                val syncRequest = Request.Builder()
                    .url(baseUrl)
                    .head() // HEAD 请求，只获取响应头，不下载内容
                    .build()

                // Blocks this worker thread. Timeouts and I/O errors end up in the catch below.
                val response = syncClient.newCall(syncRequest).execute()

                val serverDate = response.header("Date")
                // Without a Date header nothing is stored, so any offset saved earlier stays in
                // use.
                if (serverDate != null) {
                    TimeSyncManager.getInstance(application).syncServerTime(serverDate)
                }

                response.close()
            } catch (e: Exception) {
                // 同步失败不影响应用运行，记录警告即可
                // TimeSyncManager.getServerTimestamp() 会自动 fallback 到本地时间
                Log.w("TimeSyncManager", "⚠️ Startup time sync failed: ${e.message}")
            }
        }.start()
    }

    /**
     * Application interceptors run in the order they are added, so the built-in ones run before
     * any from extraInterceptors. Cookies are kept in a file under the external cache directory.
     */
    private fun getDefaultOkHttpClient(application: Application): OkHttpClient.Builder {
        val builder = OkHttpClient.Builder()
            .cookieJar(CookieStore(File(appContext.externalCacheDir, "RxHttpCookie")))
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(UserAgentInterceptor(application))
            .addInterceptor(HttpTokenInterceptor())
            .addInterceptor(LoggingInterceptor())
            .addInterceptor(SignatureInterceptor(application)) // 签名拦截器
            .addInterceptor(createChuckerInterceptor(application)) 
        // 额外拦截器由模块化方式注入
        for (interceptor in extraInterceptors) {
            // Appended after the built-in interceptors, in list order.
            builder.addInterceptor(interceptor)
        }
        return builder
    }
}
