/*
 * Works out which backend host the network layer talks to and keeps BASE_URL in step with it.
 * currentEnv starts from the MUSE_ENV default when the object loads. initEnvironment replaces it
 * with the value saved in shared preferences, and switchEnvironment sets and saves a new one. Each
 * of these rewrites BASE_URL. BASE_URL is a plain field, so it only reflects a new environment
 * after one of these calls, while getCurrentDomain always reads the live state.
 */
package com.obvodor.core.net

import android.content.Context
import android.util.Log
import com.obvodor.util.SPUtils

object NetUrl {

    /**
     * Must stay declared above BASE_URL: the object's initializers run top to bottom, and
     * BASE_URL's initializer reads this field through getCurrentDomain.
     */
    @Volatile
    private var currentEnv: AppEnvironment = getDefaultEnvironmentFromMuseEnv()

    @JvmField
    var BASE_URL: String = getCurrentDomain() + "/intelligent/"

    /**
     * 根据 MUSE_ENV 环境变量获取默认环境
     * 
     * 取值无效时使用 PRE_RELEASE
     * 
     * @return 默认环境
     */
    private fun getDefaultEnvironmentFromMuseEnv(): AppEnvironment {
       val museEnv=EnvironmentConfig.getMuseEnvironment()
       // Matching is exact and lowercase, so "Release" or an unset value falls to the else branch.
       val result= when (museEnv) {
            "pre_release" -> {
                AppEnvironment.PRE_RELEASE
            }
            "release" -> {
                AppEnvironment.RELEASE
            }
            "develop" -> {
                AppEnvironment.DEVELOP
            }
            else -> {
                Log.w("NetUrl", "Invalid MUSE_ENV value: $museEnv, using PRE_RELEASE as default")
                AppEnvironment.PRE_RELEASE
            }
        }

        return result
    }


    @JvmStatic
    fun getCurrentDomain(): String {
        // The system property miravik.server (scheme, host and port, no trailing slash), when set,
        // wins over every environment.
        System.getProperty("miravik.server")?.let { return it }
        return when (currentEnv) {
            AppEnvironment.DEVELOP -> "https://test.backend.example"
            AppEnvironment.PRE_RELEASE -> "https://pre.backend.example"
            AppEnvironment.RELEASE -> "https://backend.example"
        }
    }

    // 初始化环境（必须在 Application.onCreate 中调用）
    @JvmStatic
    fun initEnvironment(context: Context) {
        val savedEnv = SPUtils.getSharedStringData(context, "current_environment")
        Log.w("initEnvironment", "$savedEnv")
        // Matches the enum names that switchEnvironment stores via env.name. A missing or unknown
        // saved value falls back to the MUSE_ENV default.
        currentEnv = when (savedEnv) {
            "DEVELOP" -> AppEnvironment.DEVELOP
            "PRE_RELEASE" -> AppEnvironment.PRE_RELEASE
            "RELEASE" -> AppEnvironment.RELEASE
            else -> getDefaultEnvironmentFromMuseEnv() // 使用根据 MUSE_ENV 判断的默认环境
        }
        // Has to come after currentEnv is assigned, because getCurrentDomain reads it.
        BASE_URL = getCurrentDomain() + "/intelligent/"

    }

    // 切换环境
    @JvmStatic
    fun switchEnvironment(context: Context, env: AppEnvironment) {
        // The saved name is what initEnvironment restores on the next launch.
        currentEnv = env
        // 保存到 SharedPreferences
        SPUtils.setSharedStringData(context, "current_environment", env.name)
        BASE_URL = getCurrentDomain() + "/intelligent/"
    }

    // 获取当前环境
    @JvmStatic
    fun getCurrentEnvironment(): AppEnvironment = currentEnv
}
