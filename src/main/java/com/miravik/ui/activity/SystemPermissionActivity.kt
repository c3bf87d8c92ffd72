/*
 * Shows whether the app holds the photo-storage, camera and microphone permissions, and sends the
 * user to the system settings page to change them. Status text is computed in
 * updatePermissionStatus, which runs once in onCreate after the views are set up and again in
 * every onResume. That second call makes the rows reflect any change the user made in settings
 * before coming back. Each tappable row, including the photo row, opens the same app details
 * settings screen. None of them asks for a permission from inside the app.
 */
package com.miravik.ui.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.alibaba.android.arouter.facade.annotation.Route
import com.miravik.R
import com.miravik.databinding.ActivitySystemPermissionBinding
import com.gyf.immersionbar.ImmersionBar
import com.noober.background.BackgroundLibrary

/**
 * ARouter registers this path, so other code can start the screen by path instead of by class.
 */
@Route(path = "/main/SystemPermission")
class SystemPermissionActivity : AppCompatActivity() {

    private lateinit var mBind: ActivitySystemPermissionBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BackgroundLibrary.inject(this)
        mBind = ActivitySystemPermissionBinding.inflate(layoutInflater)
        setContentView(mBind.root)

        ImmersionBar.with(this)
            .transparentStatusBar()
            .statusBarDarkFont(false)
            .init()

        setupViews()
        updatePermissionStatus()
    }

    private fun setupViews() {
        // Android 10 以下显示图片权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // The photo row and its divider are made visible only below API 29. On newer versions
            // they keep whatever visibility the layout gives them.
            mBind.itemPhoto.visibility = View.VISIBLE
            mBind.divider1.visibility = View.VISIBLE
        }

        // 返回按钮
        mBind.titleView.onBackClickListener = {
            finish()
        }

        // 跳转到系统设置
        mBind.itemPhoto.setOnClickListener {
            // All four rows share one action, so there is no per-permission request flow here.
            goToAppSettings()
        }

        mBind.itemCamera.setOnClickListener {
            goToAppSettings()
        }

        mBind.itemVoice.setOnClickListener {
            goToAppSettings()
        }

        mBind.itemOther.setOnClickListener {
            goToAppSettings()
        }
    }

    override fun onResume() {
        super.onResume()
        // 从系统设置返回时刷新权限状态
        updatePermissionStatus()
    }

    private fun updatePermissionStatus() {
        // 检查存储权限
        val storagePermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        // 检查相机权限
        val cameraPermission = checkSelfPermission(Manifest.permission.CAMERA)

        // 检查麦克风权限
        val recordPermission = checkSelfPermission(Manifest.permission.RECORD_AUDIO)

        // 更新状态显示
        mBind.tvPhotoStatus.text = if (storagePermission == PackageManager.PERMISSION_GRANTED) {
            getString(R.string.already_opened)
        } else {
            getString(R.string.go_to_setting)
        }

        mBind.tvCameraStatus.text = if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
            getString(R.string.already_opened)
        } else {
            getString(R.string.go_to_setting)
        }

        mBind.tvVoiceStatus.text = if (recordPermission == PackageManager.PERMISSION_GRANTED) {
            getString(R.string.already_opened)
        } else {
            getString(R.string.go_to_setting)
        }
    }

    private fun goToAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            // The package URI points the settings screen at this app's own details page.
            data = Uri.fromParts("package", packageName, null)
        }
        startActivity(intent)
    }
}
