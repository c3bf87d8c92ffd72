/*
 * Shows one web page in a WebView and gives that page a small JavaScript-to-native bridge.
 * onCreate reads the URL, title, dark-mode flag and extra CSS from the intent extras that start
 * writes. It then sets up the window, WebView, back handling and keyboard insets, and registers
 * the file picker. Finally it loads the URL, or shows the error panel when the URL is empty. Each
 * finished page gets a server time value, a NativeBridge JavaScript wrapper and optional CSS. The
 * wrapper calls NativeBridge.callNative, which parses the payload, checks the page origin for
 * restricted actions and replies on the UI thread through callNativeBridgeCallback.
 */
package com.miravik.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.miravik.R
import com.miravik.databinding.ActivityWebviewBinding
import com.miravik.utils.LoginUtils
import com.miravik.utils.LogoutHelper
import com.miravik.utils.UserPrivacyHelper
import com.obvodor.core.net.EnvironmentConfig
import com.obvodor.core.net.TimeSyncManager
import com.obvodor.core.net.interception.HttpTokenInterceptor
import com.obvodor.util.LogUtil
import com.alibaba.android.arouter.launcher.ARouter
import org.json.JSONObject

class WebViewActivity : AppCompatActivity() {
    private lateinit var binding: ActivityWebviewBinding
    /**
     * Raw extra_url value, kept unexpanded so the retry button can pass it through loadUrl again.
     */
    private var originalUrl = ""
    /**
     * Extra stylesheet text from the intent; empty means only the dark-mode rules, if any, are
     * injected.
     */
    private var injectCSS = ""
    private var darkMode = false
    private var initialHost: String? = null
    /**
     * When true, onReceivedTitle never replaces the intent title; the setTitle bridge action does
     * not check this flag.
     */
    private var titleLocked = false

    /**
     * The WebView file-chooser request still waiting for an answer. It is set to null whenever it
     * is answered, so the same callback is not answered twice.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Assigned in onCreate, because the Activity Result API needs registration before the activity
     * reaches STARTED.
     */
    private lateinit var fileChooserLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.setBackgroundColor(ContextCompat.getColor(this, R.color._111111))
        binding = ActivityWebviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()

        originalUrl = intent.getStringExtra("extra_url") ?: ""
        darkMode = intent.getBooleanExtra("extra_dark_mode", false)
        injectCSS = intent.getStringExtra("extra_inject_css") ?: ""
        val defaultTitle = getString(R.string.webview_default_title)
        val initialTitle = intent.getStringExtra("extra_title") ?: defaultTitle
        titleLocked = initialTitle != defaultTitle && (originalUrl.startsWith("http://") || originalUrl.startsWith("https://"))

        // All setup runs before the first load, so the clients, bridge and settings are in place
        // when the page starts.
        setupStatusBar()
        setupSystemBackHandler()
        setupNavBar(initialTitle)
        setupWebView()
        setupErrorHandling()
        setupWebViewKeyboardInsets()

        fileChooserLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val callback = fileChooserCallback
            // Cleared before answering, so a new chooser opened from inside the callback is not
            // overwritten.
            fileChooserCallback = null
            if (callback == null) return@registerForActivityResult

            // A cancelled picker must still answer with null, or the page's file input stays
            // waiting.
            if (result.resultCode != RESULT_OK) {
                callback.onReceiveValue(null)
                return@registerForActivityResult
            }

            val data = result.data
            // A multi-select result arrives as clipData, and one URI per item is taken. A single
            // pick arrives as data.data. With neither, the WebView gets null.
            val uris: Array<Uri>? =
                data?.clipData?.let { clipData ->
                    if (clipData.itemCount <= 0) return@let null
                    Array(clipData.itemCount) { index -> clipData.getItemAt(index).uri }
                } ?: data?.data?.let { arrayOf(it) }
            callback.onReceiveValue(uris)
        }

        // 验证URL参数，为空时显示错误页面
        if (originalUrl.isNotEmpty()) {
            loadUrl(originalUrl)
        } else {
            showError("URL参数为空")
        }
    }

    /**
     * The status and navigation bars get the same _111111 colour as the window and WebView. Light
     * appearance is turned off so the bar icons use their light variant.
     */
    private fun setupStatusBar() {
        window.statusBarColor = ContextCompat.getColor(this, R.color._111111)
        window.navigationBarColor = ContextCompat.getColor(this, R.color._111111)
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = false
        // Navigation bar icon appearance is only applied from API 26 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            controller.isAppearanceLightNavigationBars = false
        }
    }

    /**
     * Shared by the system back callback, the deprecated onBackPressed override and the title bar
     * back button. It steps back through WebView history first and closes the activity only when
     * there is none.
     */
    private fun handleBackPress() {
        if (binding.webview.canGoBack()) {
            binding.webview.goBack()
        } else {
            finish()
        }
    }

    private fun setupSystemBackHandler() {
        // The callback is created enabled and never disabled, so every system back press reaches
        // handleBackPress.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackPress()
            }
        })
    }

    private fun setupNavBar(title: String) {
        binding.titleView.setTitle(title)
        binding.titleView.onBackClickListener = { handleBackPress() }
    }

    private fun setupWebView() {
        // This setting is process-wide, so it also affects other WebViews in the app.
        WebView.setWebContentsDebuggingEnabled(false)

        val wv = binding.webview

        // WebView 背景与窗口背景保持同色（_111111）
        wv.setBackgroundColor(ContextCompat.getColor(this, R.color._111111))

        val settings = wv.settings
        // JavaScript is required for the injected bridge, CSS and keyboard scripts; DOM storage
        // and database support serve the loaded pages.
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.setSupportZoom(false)
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.databaseEnabled = true

        // Off by default; loadUrl later sets file and content access for each URL it loads.
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.allowFileAccessFromFileURLs = false
        settings.allowUniversalAccessFromFileURLs = false

        val originalUA = settings.userAgentString ?: ""
        // The marker check keeps the suffix from being appended a second time if the user agent
        // already carries it.
        if (!originalUA.contains("miravik.qq")) {
            val appVersion = try {
                packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0.0"
            } catch (_: Exception) {
                "1.0.0"
            }
            val osVersion = Build.VERSION.RELEASE ?: "unknown"
            val deviceModel = UserPrivacyHelper.getDeviceModel(wv.context)
            // The result is "MiravikApp/<versionName> (<package>; Android; Android <release>;
            // <model>) WebView/miravik.qq", added after the default user agent with a space.
            val miravikUA = "MiravikApp/$appVersion ($packageName; Android; Android $osVersion; $deviceModel) WebView/miravik.qq"
            settings.userAgentString = "$originalUA $miravikUA"
        }

        // Exposed as window.NativeBridgeImpl; the script from injectNativeBridgeScript wraps it as
        // window.NativeBridge.
        wv.addJavascriptInterface(NativeBridge(), "NativeBridgeImpl")

        wv.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Each new load shows the WebView again, so a retry after showError makes the page
                // visible once it starts.
                hideError()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Each navigation creates a fresh JavaScript context, so the bridge wrapper and
                // styles are injected again after every page finishes.
                injectNativeBridgeScript()
                if (darkMode || injectCSS.isNotEmpty()) {
                    injectCustomCSS()
                }
            }

            override fun onReceivedError(
                view: WebView?, request: WebResourceRequest?, error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Only main-frame failures swap in the error panel; failed images, scripts and
                // iframes are left to the page.
                if (request?.isForMainFrame == true) {
                    val msg = when (error?.errorCode) {
                        WebViewClient.ERROR_TIMEOUT -> "连接超时"
                        WebViewClient.ERROR_HOST_LOOKUP -> "无法找到服务器"
                        WebViewClient.ERROR_CONNECT -> "连接服务器失败"
                        WebViewClient.ERROR_FILE_NOT_FOUND -> "页面不存在"
                        else -> "网页加载失败：${error?.description ?: "未知错误"}"
                    }
                    showError(msg)
                }
            }
        }

        wv.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                val safeTitle = title?.trim().orEmpty()
                LogUtil.d("WebViewActivity", "onReceivedTitle raw=${title ?: "null"}, safe=$safeTitle, titleLocked=$titleLocked")
                if (titleLocked) {
                    LogUtil.d("WebViewActivity", "onReceivedTitle 标题已锁定，跳过: title=$safeTitle")
                    return
                }
                // Empty titles and URL-like titles, such as the address shown before a real title
                // exists, are ignored.
                if (safeTitle.isNotEmpty() && !isUrlLikeTitle(safeTitle)) {
                    // 仅接受同 host 的 onReceivedTitle 来更新标题，避免外部跳转后的跨站标题污染
                    val currentHost = view?.url?.let { Uri.parse(it).host }
                    // If the first load was on host A and the page moved to host B, B's titles are
                    // skipped. When either host is null, no filtering happens.
                    if (initialHost != null && currentHost != null && currentHost != initialHost) {
                        LogUtil.d("WebViewActivity", "onReceivedTitle 跳过外链标题: currentHost=$currentHost, initialHost=$initialHost, title=$safeTitle")
                        return
                    }
                    binding.titleView.setTitle(safeTitle)
                }
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Any earlier request still waiting is answered with null first, because only one
                // callback is held at a time.
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = null

                // Returning false tells the WebView that no chooser was shown.
                if (filePathCallback == null) return false
                fileChooserCallback = filePathCallback

                return try {
                    // This always opens the image gallery picker, whatever fileChooserParams asks
                    // for.
                    val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
                        type = "image/*"
                    }
                    fileChooserLauncher.launch(pickIntent)
                    true
                } catch (_: Exception) {
                    fileChooserCallback?.onReceiveValue(null)
                    fileChooserCallback = null
                    false
                }
            }
        }
    }

    private fun setupErrorHandling() {
        binding.btnRetry.setOnClickListener {
            // Retries the original intent URL rather than the WebView's current URL.
            loadUrl(originalUrl)
        }
    }

    private fun setupWebViewKeyboardInsets() {
        // On every insets change, the WebView bottom margin is resized and the keyboard height is
        // passed to the page as a CSS variable.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
            val imeHeight = imeInsets.bottom
            val isOpen = imeHeight > 0

            LogUtil.d("WebViewActivity", "IME visible=$isOpen, height=$imeHeight")

            updateWebViewBottomMargin(imeHeight)

            injectKeyboardHeight(imeHeight)

            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
        // Forces a first insets pass so the margin and CSS variable are set without waiting for a
        // keyboard change.
        ViewCompat.requestApplyInsets(binding.root)
    }

    /**
     * Lifts the WebView bottom edge above the keyboard, counting only the part of the keyboard
     * that overlaps the root view.
     */
    private fun updateWebViewBottomMargin(imeHeight: Int) {
        val params = binding.webview.layoutParams as? ConstraintLayout.LayoutParams ?: return

        val rootHeight = binding.root.height
        // Before the first layout the root height is 0, so the margin is left unchanged.
        if (rootHeight <= 0) return

        // 屏幕高度中不属于根布局的部分，键盘高度需扣除这部分
        val outsideRootHeight = (resources.displayMetrics.heightPixels - rootHeight).coerceAtLeast(0)

        // Example: display 2400 px, root 2300 px gives 100 px outside the root. A 900 px keyboard
        // then gives an 800 px margin, and a closed keyboard gives 0.
        params.bottomMargin = (imeHeight - outsideRootHeight).coerceAtLeast(0)
        binding.webview.layoutParams = params
    }

    /**
     * Sets --keyboard-height on the document root, for example "0px" when the keyboard is closed,
     * for page CSS to read.
     */
    private fun injectKeyboardHeight(height: Int) {
        val js = """
            (function() {
              document.documentElement.style.setProperty('--keyboard-height', '${height}px');
            })();
        """.trimIndent()

        binding.webview.evaluateJavascript(js, null)
    }

    /**
     * Expands the URL, adjusts file and content access for it, records the first host, then loads
     * it.
     */
    private fun loadUrl(url: String) {
        val fullUrl = buildCompleteUrl(url)
        val isContentOrFile = fullUrl.startsWith("file://")
        binding.webview.settings.apply {
            allowFileAccess = isContentOrFile
            allowContentAccess = true
        }
        // Only the first non-file load sets initialHost; later loads, including retries and new
        // hosts, keep the first value.
        if (initialHost == null && !isContentOrFile) {
            initialHost = Uri.parse(fullUrl).host
        }
        binding.webview.loadUrl(fullUrl)
    }

    private fun buildCompleteUrl(url: String): String {
        if (url.startsWith("file://") || url.startsWith("data:") || url.startsWith("javascript:")) {
            return url
        }

        if (url.startsWith("/")) {
            val baseUrl = EnvironmentConfig.getH5Domain()
            return baseUrl + url
        }

        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return "https://$url"
        }

        return url
    }

    /**
     * A page counts as app origin only when its scheme and host match the H5 domain, ignoring
     * case, and its port matches exactly. A null or empty URL, or a missing domain or host,
     * returns false.
     */
    private fun isAppOrigin(url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        val base = EnvironmentConfig.getH5Domain() ?: return false
        val baseUri = Uri.parse(base)
        val pageUri = Uri.parse(url)
        val baseHost = baseUri.host ?: return false
        val pageHost = pageUri.host ?: return false
        return pageUri.scheme.equals(baseUri.scheme, ignoreCase = true) &&
                pageHost.equals(baseHost, ignoreCase = true) &&
                pageUri.port == baseUri.port
    }

    private fun isUrlLikeTitle(title: String): Boolean {
        val trimmed = title.trim()
        if (trimmed.isEmpty()) return false

        val isExplicitUrl = trimmed.startsWith("http://") || trimmed.startsWith("https://")
        val containsSlash = trimmed.contains("/")
        val containsDot = trimmed.contains(".")
        val hasNoSpace = !trimmed.contains(" ")

        return isExplicitUrl || (containsSlash && containsDot && hasNoSpace)
    }

    private fun showError(message: String) {
        // The WebView is hidden rather than cleared; onPageStarted of the next load brings it
        // back.
        binding.webview.visibility = View.GONE
        binding.errorContainer.visibility = View.VISIBLE
        binding.tvErrorMessage.text = message
    }

    private fun hideError() {
        binding.webview.visibility = View.VISIBLE
        binding.errorContainer.visibility = View.GONE
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        handleBackPress()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The page is replaced with a blank document and history is cleared before destroy, so the
        // old page stops running.
        binding.webview.loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
        binding.webview.clearHistory()
        binding.webview.destroy()
    }

    private fun injectNativeBridgeScript() {
        // The value from TimeSyncManager, multiplied by 1000, is set as window.__serverTimeOffset
        // before the bridge wrapper is defined.
        val serverTimeScript = "window.__serverTimeOffset = ${TimeSyncManager.getInstance(this).getTimeOffset() * 1000};"
        binding.webview.evaluateJavascript(serverTimeScript, null)

        // The wrapper stores a JavaScript callback under a unique "cb_<time>_<random>" id only
        // when a function is given. It passes the data as a JSON string ('{}' when absent) to the
        // native object. invokeCallback calls the stored callback once and then deletes it.
        val bridgeScript = """
        (function() {
          var impl = window.NativeBridgeImpl;
          if (!impl) return;
          window.NativeBridge = {
            _callbacks: {},
            callNative: function(action, data, callback) {
              var id = null;
              if (typeof callback === 'function') {
                id = 'cb_' + Date.now() + '_' + Math.random();
                this._callbacks[id] = callback;
              }
              impl.callNative(action, data ? JSON.stringify(data) : '{}', id);
            },
            invokeCallback: function(callbackId, data) {
              var cb = this._callbacks[callbackId];
              if (cb) {
                cb(data);
                delete this._callbacks[callbackId];
              }
            }
          };
        })();
        """.trimIndent()
        binding.webview.evaluateJavascript(bridgeScript, null)
    }

    /**
     * Builds one <style> element from the dark-mode rules and/or injectCSS, and appends it to the
     * page head.
     */
    private fun injectCustomCSS() {
        val styles = mutableListOf<String>()

        if (darkMode) {
            // The whole page is inverted. Media elements are then inverted a second time, which
            // brings them back to their own colours while the rest of the page stays inverted.
            styles.add("html { filter: invert(1) hue-rotate(180deg); }")
            styles.add("img, video, canvas, svg, [role=\"img\"] { filter: invert(1) hue-rotate(180deg); }")
        }

        if (injectCSS.isNotEmpty()) {
            styles.add(injectCSS)
        }

        if (styles.isEmpty()) return

        // JSONObject.quote turns the joined CSS into a JavaScript string literal, so quotes and
        // line breaks in it cannot end the script.
        val cssJS = """
            (function() {
              var style = document.createElement('style');
              style.textContent = ${JSONObject.quote(styles.joinToString("\n"))};
              document.head.appendChild(style);
            })();
        """.trimIndent()

        binding.webview.evaluateJavascript(cssJS, null)
    }

    /**
     * Never throws; any payload that is not a JSON object becomes an empty JSONObject.
     */
    private fun parsePayload(payloadJson: String?): JSONObject {
        // "[object Object]" is what arrives when page code passes an object without stringifying
        // it.
        if (payloadJson.isNullOrBlank() || payloadJson == "[object Object]") {
            return JSONObject()
        }
        val trimmed = payloadJson.trim()
        // Arrays, numbers and other non-object JSON are treated as empty.
        if (!trimmed.startsWith("{")) {
            return JSONObject()
        }
        return try {
            JSONObject(trimmed)
        } catch (e: Exception) {
            // JSON 解析失败，返回空对象避免崩溃
            JSONObject()
        }
    }

    /**
     * A null or blank callback id means the page asked for no reply, so nothing is sent.
     */
    private fun callNativeBridgeCallback(callbackId: String?, payload: JSONObject) {
        if (callbackId.isNullOrBlank()) return

        // The id is quoted as a string literal. The payload's JSON text is valid as a JavaScript
        // object literal, so both can be placed straight into the script.
        val safeId = JSONObject.quote(callbackId)
        val safePayload = payload.toString()

        binding.webview.evaluateJavascript(
            "if (window.NativeBridge && window.NativeBridge.invokeCallback) { " +
                    "window.NativeBridge.invokeCallback($safeId, $safePayload); }",
            null
        )
    }

    /**
     * The native object the page reaches through window.NativeBridgeImpl. Actions are looked up by
     * name, and every reply goes back through callNativeBridgeCallback.
     */
    inner class NativeBridge {
        /**
         * Maps seven action names to handlers; each handler receives the parsed payload and the
         * callback id.
         */
        private val actionHandlers: Map<String, (JSONObject, String?) -> Unit> = mapOf(
            "test" to { p, c -> handleTestAction(p, c) },
            "getToken" to { p, c -> handleGetTokenAction(p, c) },
            "getSystemInfo" to { p, c -> handleGetSystemInfoAction(p, c) },
            "logout" to { p, c -> handleLogoutAction(p, c) },
            "setTitle" to { p, c -> handleSetTitleAction(p, c) },
            "openNativePage" to { p, c -> handleOpenNativePageAction(p, c) },
            "openExternalUrl" to { p, c -> handleOpenExternalUrlAction(p, c) },
        )

        /**
         * These three actions are refused unless the current page passes isAppOrigin.
         */
        private val appOriginOnlyActions = setOf("logout", "openNativePage", "openExternalUrl")

        @JavascriptInterface
        fun callNative(action: String, payloadJson: String?, callbackId: String?) {
            val payload = parsePayload(payloadJson)
            runOnUiThread {
                val handler = actionHandlers[action]
                // The origin check runs before the handler lookup, so a restricted action from
                // another site gets a failure reply and never reaches its handler.
                if (action in appOriginOnlyActions && !isAppOrigin(binding.webview.url)) {
                    callNativeBridgeCallback(
                        callbackId,
                        JSONObject().put("success", false).put("message", "当前页面不支持该操作")
                    )
                } else if (handler != null) handler(payload, callbackId)
                else handleUnknownAction(action, callbackId)
            }
        }

        /**
         * Echoes the parsed payload back, useful for checking the round trip.
         */
        fun handleTestAction(payload: JSONObject, callbackId: String?) {
            callNativeBridgeCallback(
                callbackId,
                JSONObject()
                    .put("message", "Native test ok")
                    .put("echo", payload)
            )
        }

        fun handleGetTokenAction(payload: JSONObject, callbackId: String?) {
            // Pages outside the app origin get an empty token, and for them no refresh is
            // attempted.
            var token = if (isAppOrigin(binding.webview.url)) LoginUtils.getAccessToken() ?: "" else ""

            // The refresh runs on a separate thread, and the reply is posted back to the UI
            // thread.
            Thread {
                if (token.isNotEmpty()) {
                    val (success, newToken) = HttpTokenInterceptor.refreshTokenSync()
                    // If the refresh fails or returns an empty token, the stored token is sent
                    // unchanged.
                    if (success && newToken.isNotEmpty()) {
                        token = newToken
                    }
                }

                runOnUiThread {
                    // The thread can outlive the activity, so no script is evaluated on a
                    // destroyed WebView.
                    if (isDestroyed) return@runOnUiThread
                    callNativeBridgeCallback(
                        callbackId,
                        JSONObject()
                            .put("token", token)
                            .put(
                                "message",
                                if (token.isNotEmpty()) "token fetched" else "empty token"
                            )
                    )
                }
            }.start()
        }

        fun handleGetSystemInfoAction(payload: JSONObject, callbackId: String?) {
            try {
                val pkgInfo = packageManager.getPackageInfo(packageName, 0)

                val data = JSONObject()
                    .put("platform", "android")
                    .put("version", Build.VERSION.RELEASE)
                    .put("deviceModel", Build.MODEL ?: "unknown")
                    .put("appVersion", pkgInfo.versionName ?: "1.0.0")
                    .put("buildNumber", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // From API 28, longVersionCode is used; older versions fall back to the
                        // deprecated int versionCode.
                        pkgInfo.longVersionCode.toString()
                    } else {
                        @Suppress("DEPRECATION")
                        pkgInfo.versionCode.toString()
                    })

                callNativeBridgeCallback(
                    callbackId,
                    JSONObject()
                        .put("success", true)
                        .put("data", data)
                        .put("message", "获取系统信息成功")
                )
            } catch (e: Exception) {
                // For example, a package lookup failure is sent as success false, with the
                // exception message and errorCode NATIVE_ERROR.
                callNativeBridgeCallback(
                    callbackId,
                    JSONObject()
                        .put("success", false)
                        .put("data", JSONObject.NULL)
                        .put("message", "获取系统信息失败: ${e.message}")
                        .put("errorCode", "NATIVE_ERROR")
                )
            }
        }

        fun handleLogoutAction(payload: JSONObject, callbackId: String?) {
            // Runs the app logout, replies to the page, then closes this activity.
            LogoutHelper.performLogout(this@WebViewActivity)

            callNativeBridgeCallback(
                callbackId,
                JSONObject()
                    .put("success", true)
                    .put("message", "登出成功")
            )

            this@WebViewActivity.finish()
        }

        fun handleSetTitleAction(payload: JSONObject, callbackId: String?) {
            // A missing, empty or whitespace-only title is rejected with a failure reply.
            val title = payload.optString("title", "").trim()
            if (title.isEmpty()) {
                callNativeBridgeCallback(
                    callbackId,
                    JSONObject()
                        .put("success", false)
                        .put("message", "标题为空")
                )
                return
            }

            // Handlers already run on the UI thread, so runOnUiThread applies the title at once,
            // before the reply.
            runOnUiThread {
                binding.titleView.setTitle(title)
            }

            callNativeBridgeCallback(
                callbackId,
                JSONObject()
                    .put("success", true)
                    .put("message", "更新标题成功")
            )
        }

        /**
         * Only page names listed here can be opened; any other name gets an "unknown page"
         * failure.
         */
        private val nativePageRoutes = mapOf(
            "SystemPermission" to "/main/SystemPermission",
        )

        fun handleOpenNativePageAction(payload: JSONObject, callbackId: String?) {
            val page = payload.optString("page", "")
            if (page.isEmpty()) {
                callNativeBridgeCallback(
                    callbackId,
                    JSONObject().put("success", false).put("message", "page 参数为空")
                )
                return
            }

            val routePath = nativePageRoutes[page]
            if (routePath != null) {
                // ARouter navigates from this activity to the mapped route path.
                ARouter.getInstance().build(routePath).navigation(this@WebViewActivity)
                callNativeBridgeCallback(
                    callbackId,
                    JSONObject().put("success", true).put("message", "跳转成功")
                )
            } else {
                callNativeBridgeCallback(
                    callbackId,
                    JSONObject().put("success", false).put("message", "未知页面: $page")
                )
            }
        }

        /**
         * Opens another WebViewActivity with the title, dark mode and CSS from the payload. These
         * locals take the place of the activity fields of the same name.
         */
        fun handleOpenExternalUrlAction(payload: JSONObject, callbackId: String?) {
            val url = payload.optString("url", "")
            val title = payload.optString("title", "").ifEmpty { getString(R.string.webview_default_title) }
            val darkMode = payload.optBoolean("darkMode", false)
            val injectCSS = payload.optString("injectCSS", "")

            if (url.isEmpty()) {
                callNativeBridgeCallback(
                    callbackId,
                    JSONObject().put("success", false).put("message", "url 参数为空")
                )
                return
            }

            // file:, data: and javascript: links are refused. Other forms, such as "/path" or a
            // bare host, are expanded by the new activity's loadUrl.
            if (url.startsWith("file://") || url.startsWith("data:") || url.startsWith("javascript:")) {
                callNativeBridgeCallback(
                    callbackId,
                    JSONObject().put("success", false).put("message", "不支持的链接类型")
                )
                return
            }

            // The new activity is stacked on this one, so back from it returns here.
            WebViewActivity.start(this@WebViewActivity, url, title, darkMode, injectCSS)

            callNativeBridgeCallback(
                callbackId,
                JSONObject().put("success", true).put("message", "已打开外部链接")
            )
        }

        /**
         * Unknown actions still get a reply, holding only a message, so a waiting page callback is
         * resolved.
         */
        private fun handleUnknownAction(action: String, callbackId: String?) {
            callNativeBridgeCallback(
                callbackId,
                JSONObject().put(
                    "message",
                    "Unknown action: $action"
                )
            )
        }
    }

    companion object {
        /**
         * Packs the arguments into the extras that onCreate reads. Passing a non-default title for
         * an http(s) URL locks the title.
         */
        fun start(
            context: Context,
            url: String,
            title: String = "网页",
            darkMode: Boolean = false,
            injectCSS: String = ""
        ) {
            val intent = Intent(context, WebViewActivity::class.java).apply {
                putExtra("extra_url", url)
                putExtra("extra_title", title)
                putExtra("extra_dark_mode", darkMode)
                putExtra("extra_inject_css", injectCSS)
                // Starting an activity from a context that is not an Activity needs
                // FLAG_ACTIVITY_NEW_TASK.
                if (context !is Activity) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
            context.startActivity(intent)
        }
    }
}
