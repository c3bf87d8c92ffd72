/*
 * Launch screen: when it is the task root, it shows the splash layout and then either opens
 * MainActivity after a short delay or, if the privacy agreement is not yet accepted, shows the
 * first-start dialog. Agreeing records consent, initializes the SDKs and navigates. Disagreeing
 * opens a second, non-cancelable dialog whose disagree button exits. One handler runnable drives
 * the delayed navigation.
 */
package com.miravik.ui.activity

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.miravik.MainActivity
import com.miravik.MainApplication
import com.miravik.R
import com.miravik.kuikly.aegis.KuiklyAegisConfigProviderImpl
import com.miravik.kuikly.shared.aegis.KuiklyAegisManager
import com.miravik.ui.dialog.FirstStartDialog
import com.miravik.util.BuglyInit
import com.miravik.utils.UserPrivacyHelper
import com.gyf.immersionbar.ImmersionBar

/**
 * 启动动画Activity
 * 显示启动logo界面，短暂停留后自动跳转到MainActivity
 */
class SplashActivity : AppCompatActivity() {

    private val SPLASH_DISPLAY_DURATION = 500L // 启动动画显示时长（毫秒）
    private val handler = Handler(Looper.getMainLooper())
    private val navigateRunnable = Runnable { navigateToMainActivity() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 非任务根（任务中已有其他页面）时直接结束，不重复走启动流程
        if (!isTaskRoot) {
            finish()
            return
        }

        // 设置启动动画布局
        setContentView(R.layout.activity_splash)

        // 隐藏 ActionBar
        supportActionBar?.hide()

        // 设置状态栏透明
        ImmersionBar.with(this)
            .transparentStatusBar()
            .statusBarDarkFont(false)
            .init()

        // 未同意隐私协议时弹出首次启动弹窗，否则延时跳转
        if (!showFirstLaunchDialogIfNeeded()) {
            // Only the path without a dialog schedules navigation; when the dialog is shown,
            // navigation waits for the agree click.
            handler.postDelayed(navigateRunnable, SPLASH_DISPLAY_DURATION)
        }
    }

    /**
     * 跳转到MainActivity
     */
    private fun navigateToMainActivity() {
        // Clearing any pending runnable keeps MainActivity from being launched twice when
        // navigation is triggered some other way.
        handler.removeCallbacks(navigateRunnable)
        MainActivity.start(this)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the delayed navigation from firing after the activity is gone, for example when it
        // is closed within the 500 ms window.
        handler.removeCallbacks(navigateRunnable)
    }

    private fun openUserAgreement() {
        WebViewActivity.start(this, "/m/settings/user-agreement", "用户服务协议")
    }

    private fun openPrivacyPolicy() {
        WebViewActivity.start(this, "/m/settings/privacy-policy", "隐私政策")
    }

    private fun showFirstLaunchDialogIfNeeded(): Boolean {
        // Returns true when a dialog is shown, which tells onCreate not to schedule the timed
        // jump.
        if (UserPrivacyHelper.isUserAgreed(this)) return false
        showFirstStartDialog(confirmDisagree = {
            showConfirmDisagreeDialog()
        })
        return true
    }

    /**
     * 二次确认拒绝协议
     */
    private fun showConfirmDisagreeDialog() {
        // The confirming dialog still offers agree, which takes the normal consent path; only its
        // disagree button exits, through finishAffinity.
        showFirstStartDialog(
            confirmDisagree = {
                finishAffinity()
                finish()
            },
            titleResId = R.string.welcome_cautionary_notice,
            messageResId = R.string.welcome_agreement2,
            confirmResId = R.string.welcome_exit_app,
            widthResId = R.dimen.dp_214,
            cancelable = false
        )
    }

    private fun showFirstStartDialog(
        confirmDisagree: () -> Unit,
        titleResId: Int = R.string.welcome_name,
        messageResId: Int = R.string.welcome_agreement1,
        confirmResId: Int = R.string.welcome_disagree,
        widthResId: Int = R.dimen.dp_280,
        cancelable: Boolean = true
    ) {
        // Both dialogs share this builder, and the defaults describe the first one. cancelable
        // only feeds dustVisible, because setNotCancelable is applied either way.
        FirstStartDialog(
            context = this,
            onAgreeClick = {
                // 同意后记录状态、刷新设备信息并初始化 SDK
                    UserPrivacyHelper.setUserAgreed(applicationContext)
                    MainApplication.refreshZhiyanDeviceInfo()
                    BuglyInit.init(applicationContext)
                    KuiklyAegisManager.initialize(KuiklyAegisConfigProviderImpl(applicationContext))
                navigateToMainActivity()
            },
            onDisagreeClick = confirmDisagree,
            onUserAgreementClick = { openUserAgreement() },
            onPrivacyPolicyClick = { openPrivacyPolicy() },
            titleResId = titleResId,
            agreementTextResId = messageResId,
            disagreeTextResId = confirmResId,
            dustVisible = cancelable,
            containerHeightResId = widthResId
        ).apply {
            setNotCancelable()
            show()
        }
    }

    /**
     * Back is ignored. super is not called, so the default finish never runs.
     */
    @Suppress("MissingSuperCall")
    override fun onBackPressed() {
        // 启动页屏蔽返回键
    }
}
