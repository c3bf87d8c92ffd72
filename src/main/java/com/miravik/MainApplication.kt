package com.miravik

import android.app.Application
import com.alibaba.android.arouter.launcher.ARouter
import com.miravik.bridge.MiravikAppEventReporterImpl
import com.miravik.kuikly.aegis.KuiklyAegisConfigProviderImpl
import com.miravik.kuikly.shared.aegis.KuiklyAegisManager
import com.miravik.navigation.AppNavigatorHolder
import com.miravik.navigation.AppNavigatorImpl
import com.miravik.util.BuglyInit
import com.miravik.utils.AppEventReporterHolder
import com.miravik.utils.LoginUtils
import com.miravik.utils.LogoutHelper
import com.miravik.utils.UserPrivacyHelper
import com.miravik.wechat.WeChatManager
import com.miravik.zhiyan.ZhiyanApiInterceptor
import com.miravik.zhiyan.ZhiyanConfig
import com.miravik.zhiyan.ZhiyanNetworkPlugin
import com.miravik.zhiyan.ZhiyanReporter
import com.miravik.zhiyan.ZhiyanUserInfo
import com.obvodor.core.ObvoDor
import com.obvodor.core.appContext
import com.obvodor.core.net.EnvironmentConfig
import com.obvodor.core.net.NetConfig
import com.obvodor.core.net.NetUrl
import com.obvodor.core.net.RxHttpInit
import com.obvodor.core.net.TokenRefreshFailureHandler
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 应用入口：初始化基础库、网络环境、微信、导航与埋点。
 * Bugly 与 Aegis 只在用户已同意隐私协议后初始化（否则由 SplashActivity 在同意时初始化）。
 */
class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // MMKV, Toaster, LoadSir and the refresh defaults
        ObvoDor.init(this)
        ARouter.init(this)

        // The environment comes from the build; a saved choice (DemoList switch) wins in initEnvironment.
        NetConfig.setMuseEnvironment(BuildConfig.MUSE_ENV)
        NetConfig.setDebugLoggingEnabled(BuildConfig.MUSE_DEBUG_ENABLED)
        NetUrl.initEnvironment(this)
        // The api plugin of the Zhiyan reporter sees every request through this interceptor.
        RxHttpInit.extraInterceptors.add(ZhiyanApiInterceptor())
        RxHttpInit.init(this)
        // A token that can no longer be refreshed ends the session: logged out, back on the main tabs.
        TokenRefreshFailureHandler.register { LogoutHelper.performLogout(this) }

        wxApi = WXAPIFactory.createWXAPI(this, BuildConfig.WX_APP_ID, true).apply {
            registerApp(BuildConfig.WX_APP_ID)
        }
        WeChatManager.init(wxApi)

        AppNavigatorHolder.INSTANCE.navigator = AppNavigatorImpl()
        AppEventReporterHolder.INSTANCE.reporter = MiravikAppEventReporterImpl()

        ZhiyanReporter.createAndroidReporter(
            BuildConfig.DEBUG,
            ZhiyanConfig(
                reportUrl = EnvironmentConfig.getCurrentDomain() + "/collect",
                env = EnvironmentConfig.getCurrentEnvironmentName(),
                plugins = mutableListOf(ZhiyanNetworkPlugin(this))
            )
        )
        refreshZhiyanDeviceInfo()
        // The logged-in user (null on logout) for Bugly and the reports; an empty id clears the reporter's.
        LoginUtils.onUserIdChanged = {
            BuglyInit.updateUserId(it)
            ZhiyanReporter.shared?.setUser(ZhiyanUserInfo(userId = it.orEmpty()))
        }

        if (UserPrivacyHelper.isUserAgreed(this)) {
            BuglyInit.init(this)
            KuiklyAegisManager.initialize(KuiklyAegisConfigProviderImpl(this))
        }
    }

    companion object {
        private lateinit var wxApi: IWXAPI

        @JvmStatic
        fun getWxApi(): IWXAPI = wxApi

        /**
         * 设备信息作为埋点公共参数；同意隐私协议前为 pending_consent，同意后调用一次刷新为真实值。
         */
        @JvmStatic
        fun refreshZhiyanDeviceInfo() {
            ZhiyanReporter.shared?.setCommonParams(
                mapOf(
                    "device_model" to UserPrivacyHelper.getDeviceModel(appContext),
                    "device_brand" to UserPrivacyHelper.getBrand(appContext),
                    "device_manufacturer" to UserPrivacyHelper.getManufacturer(appContext)
                )
            )
        }
    }
}
