/*
 * Lets the user pick one image from the system content picker or take one with the camera, then
 * reports one local file path, or null, to KRBridgeModule and finishes. onCreate reads the type
 * extra and either starts the album launcher or goes through the camera permission flow: consent
 * dialog, top tip overlay, system permission request, and a settings dialog. The camera target
 * path is kept in pendingCameraPath and saved in instance state, so the TakePicture callback can
 * still find the file after the activity is recreated. Exits go through finishWithResult, which
 * the resultDispatched flag limits to one dispatch, and onDestroy sends null if the activity
 * finishes without having reported.
 */
package com.miravik.kuikly.container

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.miravik.R
import com.miravik.dialog.CommonDialog
import com.miravik.kuikly.module.KRBridgeModule
import com.miravik.utils.CameraCaptureUtil
import com.miravik.utils.CameraImage
import com.teldano.R as CommonR
import com.hjq.toast.Toaster
import java.io.File
import java.io.FileOutputStream
import kotlin.io.copyTo
import kotlin.io.use

/**
 * Kuikly 图片选择 / 拍照中转 Activity。
 *
 * 流程：
 * 1. 通过 [createIntent] 启动本 Activity，携带 type（相册/拍照）。
 * 2. 相册：使用 [ActivityResultContracts.GetContent]（系统文档选择器，不申请存储权限）。
 * 3. 拍照：复用 [CameraCaptureUtil.createCameraImage]，未授权时申请 CAMERA 权限。
 * 4. 选择/拍照成功后将本地文件绝对路径通过 [KRBridgeModule.dispatchImagePickerResult] 回传。
 */
class KuiklyImagePickerActivity : AppCompatActivity() {

    /** 是否已上报结果，避免重复 dispatch（如 finish + onDestroy 双重兜底）。 */
    private var resultDispatched = false

    /** 相册选择器：GetContent 不需要存储权限，系统文档选择器 / Photo Picker 均可用。 */
    private val pickImageLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) {
            finishWithResult(null)
        } else {
            // The bridge receives a file path, not a Uri, so the picked content is copied into
            // cache first; any copy failure gives null and is reported the same way as a cancel.
            finishWithResult(copyUriToCache(uri))
        }
    }

    /** 拍照结果：TakePicture 写入 [pendingCameraImage.uri]。 */
    private val takePictureLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        val imageFile = pendingCameraImage?.file ?: pendingCameraPath?.let { File(it) }
        // pendingCameraPath is the fallback when the activity was recreated and pendingCameraImage
        // was lost; both are cleared before finishing.
        pendingCameraImage = null
        pendingCameraPath = null
        if (success && imageFile != null) {
            finishWithResult(imageFile.absolutePath)
        } else {
            // On cancel or failure, the target file is deleted if it exists, so no unused capture
            // file stays in storage.
            imageFile?.delete()
            finishWithResult(null)
        }
    }

    /** 拍照前的 CAMERA 权限申请。 */
    private val requestCameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        showCameraPermissionTip(false)
        // The overlay is removed before branching so it does not stay above the settings dialog or
        // the toast.
        if (granted) {
            launchCamera()
        } else {
            // The same permanent-denial test as in requestCameraOrLaunch, evaluated after the
            // system dialog has answered.
            val permanentlyDenied = !ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.CAMERA
            ) && hasRequestedCameraPermission
            if (permanentlyDenied) {
                showCameraPermissionSettingsDialog()
            } else {
                // An ordinary denial shows a toast and ends with a null result; the user can try
                // again on a later launch.
                Toaster.show(getString(CommonR.string.camera_permission_tip))
                finishWithResult(null)
            }
        }
    }

    /** 是否已经在本次生命周期内申请过 CAMERA 权限（用于区分首次拒绝与永久拒绝）。 */
    private var hasRequestedCameraPermission = false
    /** 拍照模式下，申请权限时展示的置顶说明卡片（拒绝 / 授权回调后立即移除）。 */
    private var cameraPermissionTipView: ViewGroup? = null

    private var pendingCameraImage: CameraImage? = null
    /** 拍照目标文件路径，用于 Activity 重建后恢复。 */
    private var pendingCameraPath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation nothing is launched again, because the pending result arrives at the
        // launchers registered above; only the camera path has to be restored.
        if (savedInstanceState != null) {
            pendingCameraPath = savedInstanceState.getString(KEY_PENDING_CAMERA_PATH)
            return
        }
        // A missing or unknown type reads as 0 and ends at once with a null result.
        when (intent.getIntExtra(EXTRA_TYPE, 0)) {
            TYPE_CAMERA -> requestCameraOrLaunch()
            TYPE_ALBUM -> pickImageLauncher.launch("image/*")
            else -> finishWithResult(null)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Persists the target path so a TakePicture result delivered after recreation can still be
        // matched to its file.
        outState.putString(KEY_PENDING_CAMERA_PATH, pendingCameraPath)
    }

    override fun onDestroy() {
        /** 兜底：Activity 结束时若尚未上报结果，仍然通知桥接模块，避免 Kuikly 端一直等待回调。 */
        if (isFinishing && !resultDispatched) {
            // isFinishing is false when the activity is destroyed for a configuration change, so
            // recreation does not send an early null.
            KRBridgeModule.dispatchImagePickerResult(null)
        }
        super.onDestroy()
    }

    private fun requestCameraOrLaunch() {
        val granted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            launchCamera()
            return
        }
        // shouldShowRequestPermissionRationale is false both before the first request and after
        // "don't ask again"; the flag separates these cases. Example: on the first attempt, true
        // && false gives the consent dialog; after a permanent denial in this instance, true &&
        // true gives the settings dialog.
        val permanentlyDenied = !ActivityCompat.shouldShowRequestPermissionRationale(
            this, Manifest.permission.CAMERA
        ) && hasRequestedCameraPermission
        if (permanentlyDenied) {
            showCameraPermissionSettingsDialog()
        } else {
            showCameraPrivacyConsentDialog()
        }
    }

    /** 申请前置说明：同意后再触发系统权限弹窗，避免权限语义直接突兀弹出。 */
    private fun showCameraPrivacyConsentDialog() {
        CommonDialog.build(this) {
            title("温馨提示")
            message("请授权示例应用使用相机功能，拍摄照片将作为 AI 图片和视频的参考素材、头像、背景。\n相机内容仅用于你主动发起的生成、编辑等操作，请确保拍摄或使用的照片已获得本人授权同意。")
            // The flag is set before the request so a later denial can be classed as permanent; it
            // lives only in this instance and is not saved.
            positiveButton("同意", onClick = {
                hasRequestedCameraPermission = true
                showCameraPermissionTip(true)
                requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            })
            negativeButton("拒绝", onClick = {
                finishWithResult(null)
            })
        }.show()
    }

    /** 申请系统权限期间在顶部展示提示浮层，告知用户本次权限用途。 */
    private fun showCameraPermissionTip(show: Boolean) {
        // The early return keeps repeated calls from stacking several overlays on the decor view.
        if (show) {
            if (cameraPermissionTipView != null) return
            val tipView = buildCameraPermissionTipView()
            /** 添加到 DecorView。 */
            (window.decorView as? ViewGroup)?.addView(tipView)
            /** 状态栏 insets：让提示贴在状态栏下方。 */
            ViewCompat.setOnApplyWindowInsetsListener(tipView) { view, insets ->
                val statusBarTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
                // Example: at density 3.0 the margin is 36px, and with a 72px status bar the top
                // padding is 108px, so the card starts below the status bar.
                val margin = (resources.displayMetrics.density * 12).toInt()
                view.setPadding(margin, statusBarTop + margin, margin, margin)
                insets
            }
            ViewCompat.requestApplyInsets(tipView)
            cameraPermissionTipView = tipView
        } else if (cameraPermissionTipView != null) {
            (cameraPermissionTipView?.parent as? ViewGroup)?.removeView(cameraPermissionTipView)
            cameraPermissionTipView = null
        }
    }

    private fun buildCameraPermissionTipView(): ViewGroup {
        val density = this.resources.displayMetrics.density
        val dp = { value: Int -> (value * density).toInt() }
        // The container is added straight to the decor view and fills it, while the card inside
        // holds the content.
        val container = object : FrameLayout(this) {
            override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
                /** 仅需展示，不拦截手势。 */
                return false
            }
        }
        container.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = ContextCompat.getDrawable(this@KuiklyImagePickerActivity,
                R.drawable.bg_noticebar_bg
            )
            setPadding(dp(12), dp(12), dp(12), dp(12))
        }
        val width = FrameLayout.LayoutParams.MATCH_PARENT
        val height = FrameLayout.LayoutParams.WRAP_CONTENT
        val cardParams = FrameLayout.LayoutParams(width, height).apply {
            // Top gravity together with the container's inset padding pins the card just under the
            // status bar.
            gravity = Gravity.TOP
            setMargins(dp(12), dp(12), dp(12), 0)
        }
        val title = TextView(this).apply {
            text = "相机权限使用说明"
            setTextColor(Color.WHITE)
            textSize = 15f
            setTypeface(typeface, Typeface.BOLD)
        }
        val message = TextView(this).apply {
            text = "示例科技示例应用请求使用相机权限，拍摄照片用于上传参考图、头像或背景"
            // The alpha byte 0x99 gives a partly transparent white for the secondary text.
            setTextColor(Color.parseColor("#99FFFFFF"))
            textSize = 13f
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(3) }
        }
        card.addView(title)
        card.addView(message)
        container.addView(card, cardParams)
        return container
    }

    /** 提示用户相机权限已被永久拒绝，引导跳转系统设置页。 */
    private fun showCameraPermissionSettingsDialog() {
        CommonDialog.build(this) {
            title("相机权限已关闭")
            message("你已拒绝相机访问权限，如需使用，请前往授权页手动设置")
            // Going to settings ends the picker at once with null, so returning from settings does
            // not resume capture.
            positiveButton(
                text = "",
                textResId = CommonR.string.go_to_setting,
                onClick = {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        // A package: Uri with this app's package name opens this app's details
                        // page.
                        data = Uri.fromParts("package", packageName, null)
                    }
                    startActivity(intent)
                    finishWithResult(null)
                }
            )
            negativeButton(
                text = "",
                textResId = CommonR.string.cancel,
                onClick = {
                    finishWithResult(null)
                }
            )
        }.show()
    }

    private fun launchCamera() {
        // runCatching turns any exception from creating the file or Uri into null, which is
        // handled as a failure to open the camera.
        val image = runCatching { CameraCaptureUtil.createCameraImage(this) }.getOrNull()
        if (image == null) {
            Toaster.show("打开相机失败")
            finishWithResult(null)
            return
        }
        // Both are stored before launching so the result callback and onSaveInstanceState can
        // reach the target.
        pendingCameraImage = image
        pendingCameraPath = image.file.absolutePath
        takePictureLauncher.launch(image.uri)
    }

    /**
     * 将 content:// Uri 拷贝到应用私有缓存目录，返回绝对路径。
     */
    private fun copyUriToCache(uri: Uri): String? = runCatching {
        val ext = resolveExtension(uri)
        // The subdirectory under cacheDir is created when it does not yet exist.
        val pickerDir = File(cacheDir, "kuikly_picker").apply { if (!exists()) mkdirs() }
        // The file name comes from the current time in milliseconds, for example
        // picker_<millis>.png when the source MIME type is image/png.
        val target = File(pickerDir, "picker_${System.currentTimeMillis()}.$ext")
        // If openInputStream returns null, the elvis branch returns null from the whole function.
        contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(target).use { output ->
                input.copyTo(output)
            }
        } ?: return null
        target.absolutePath
    }.getOrNull()

    /**
     * Only the first call dispatches; any later call only calls finish again, so the bridge
     * receives one result per activity instance.
     */
    private fun finishWithResult(path: String?) {
        if (!resultDispatched) {
            resultDispatched = true
            KRBridgeModule.dispatchImagePickerResult(path)
        }
        finish()
    }

    private fun resolveExtension(uri: Uri): String {
        // An unknown MIME type becomes an empty string, which maps to no extension, so "jpg" is
        // used; image/webp would give webp.
        val mime = contentResolver.getType(uri).orEmpty()
        return MimeTypeMap.getSingleton()
            .getExtensionFromMimeType(mime)
            ?.takeIf { it.isNotBlank() }
            ?: "jpg"
    }

    companion object {
        private const val EXTRA_TYPE = "type"
        private const val KEY_PENDING_CAMERA_PATH = "pending_camera_path"

        /**
         * These are the values callers pass to createIntent; any other value ends in a null
         * result.
         */
        const val TYPE_ALBUM = 1
        const val TYPE_CAMERA = 2

        fun createIntent(context: Context, type: Int): Intent =
            Intent(context, KuiklyImagePickerActivity::class.java).putExtra(EXTRA_TYPE, type)
    }
}
