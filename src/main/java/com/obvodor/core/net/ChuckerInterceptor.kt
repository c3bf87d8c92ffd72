package com.obvodor.core.net

import android.content.Context
import okhttp3.Interceptor

/**
 * 调试抓包拦截器；本构建不带抓包面板，请求原样放行
 */
fun createChuckerInterceptor(context: Context): Interceptor = Interceptor { chain ->
    chain.proceed(chain.request())
}
