/*
 * Shows a developer test screen whose buttons each lead to one action: opening Kuikly or WebView
 * pages, sharing a link to WeChat, forcing a main-thread stall or a caught exception for Bugly,
 * and switching the network environment. The view binding is created in onCreateView, used by
 * setupClickListeners and the handlers, and cleared in onDestroyView, so handlers must only run
 * while the view exists. Choosing a different environment goes through NetUrl, logs the user out
 * and restarts the process. updateEnvironmentButtonText reads the same NetUrl state to label the
 * button.
 */
package com.miravik

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.miravik.databinding.FragmentDemoListBinding
import com.miravik.kuikly.container.KuiklyRenderActivity
import com.miravik.ui.activity.WebViewActivity
import com.miravik.utils.LoginUtils
import com.miravik.wechat.WeChatManager
import com.obvodor.core.net.AppEnvironment
import com.obvodor.core.net.EnvironmentConfig
import com.obvodor.core.net.NetUrl
import com.hjq.toast.Toaster
import com.tencent.bugly.library.Bugly

import org.json.JSONObject

import kotlin.system.exitProcess

class DemoListFragment : Fragment() {
    
    /**
     * Holds the binding only between onCreateView and onDestroyView, and is null at any other
     * time.
     */
    private var _binding: FragmentDemoListBinding? = null
    /**
     * Throws if read outside the view lifecycle, for example from a callback that runs after
     * onDestroyView has cleared the backing field.
     */
    private val binding get() = _binding!!
    
    companion object {
        fun newInstance() = DemoListFragment()
    }
    
    /** JS Bridge 功能演示页（assets/webview_bridge_demo.html） */
    private val jsBridgeDemoUrl = "file:///android_asset/webview_bridge_demo.html"
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned root view to the
        // container itself.
        _binding = FragmentDemoListBinding.inflate(inflater, container, false)
        return binding.root
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // 显示构建标识
        val buildTag = "prod-20260821-27"
        // Only a non-empty tag makes the label visible, and it is shown with the "Build: " prefix.
        if (buildTag.isNotEmpty()) {
            binding.tvBuildTag.text = "Build: $buildTag"
            binding.tvBuildTag.visibility = View.VISIBLE
        }
        
        // Runs after the binding exists, since every listener and the environment label reach
        // their views through it.
        setupClickListeners()
        println("✅ DemoListFragment 已创建")
    }
    
    private fun setupClickListeners() {
        // 返回按钮
        binding.btnBack.setOnClickListener {
            handleBackPressed()
        }
        
        // 切换环境按钮
        binding.btnSwitchEnvironment.setOnClickListener {
            showEnvironmentDialog()
        }

        //测试微信分享-好友
        binding.btnShareWechat.setOnClickListener {
            // Scene 0 shares to a single chat and scene 1 to the timeline; shareToWeChat checks
            // timeline support before sharing.
            shareToWeChat(0)
        }

        //微信分享-朋友圈
        binding.btnShareTimeline.setOnClickListener {
            shareToWeChat(1)
        }

        // Kuikly 灵感列表页（KuiklyRenderActivity 展示）
        binding.btnKuiklyInspirationList.setOnClickListener {
            openInspirationList()
        }
        // Kuikly 摇一摇页
        binding.btnKuiklyShakeDemo.setOnClickListener {
            openShakeDemo()
        }
        
        // WebView单页按钮
        binding.btnOpenWebview.setOnClickListener {
            openWebView()
        }
        
        // JSBridge功能演示按钮（使用 demo 资源中的 H5）
        binding.btnOpenJsBridge.setOnClickListener {
            // Loads a page bundled in the app assets, not the URL typed into the input field.
            WebViewActivity.start(requireContext(), jsBridgeDemoUrl, "JSBridge测试")
        }
        
        // 测试长卡顿按钮
        binding.btnTestLongLag.setOnClickListener {
            testLongLag()
        }
        binding.btnTestException.setOnClickListener {
            testExceptionReport()
        }
        // The label is set once here and not refreshed later, because picking a different
        // environment restarts the process and picking the same one changes nothing.
        updateEnvironmentButtonText()
    }

    /** 故意制造主线程长耗时，触发 Bugly 长卡顿监控。 */
    private fun testLongLag() {
        // Everything after this toast runs on the main thread, so the UI is frozen for the whole
        // sleep chain.
        android.widget.Toast.makeText(requireContext(), "测试长卡顿", android.widget.Toast.LENGTH_SHORT).show()
        // 主线程执行约 1200ms 耗时操作
        sleep(200)
        // Total blocked time is 200 ms, plus callFunctionA (400 ms and its nested callFunctionB at
        // 300 ms), plus this second callFunctionB at 300 ms, giving 1200 ms.
        callFunctionA()
        callFunctionB()
    }

    private fun callFunctionA() {
        // 嵌套一点调用栈，便于在堆栈里看到
        sleep(400)
        // Calling B from inside A keeps both frames on the stack while B sleeps, so a stack
        // captured during the stall shows the nesting.
        callFunctionB()
    }

    private fun callFunctionB() {
        sleep(300)
    }

    private fun sleep(ms: Long) {
        try {
            // Blocks the calling thread. An interruption or any other throwable is reported to
            // Bugly as a caught exception and does not propagate, which ends that sleep early.
            Thread.sleep(ms)
        } catch (e: Throwable) {
            Bugly.handleCatchException(Thread.currentThread(), e, "sleep", null, false)
        }
    }

    /** 上报一条测试异常到 Bugly。 */
    private fun testExceptionReport() {
        android.widget.Toast.makeText(requireContext(), "测试异常上报", android.widget.Toast.LENGTH_SHORT).show()
        try {
            // The exception is thrown and caught locally, so Bugly receives a real exception with
            // a stack trace and the app does not crash.
            throw RuntimeException("DemoList 测试异常上报 - 请忽略")
        } catch (e: Throwable) {
            Bugly.handleCatchException(Thread.currentThread(), e, "testExceptionReport", null, false)
            android.widget.Toast.makeText(requireContext(), "异常已上报至 Bugly", android.widget.Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * 分享到微信
     * @param scene 分享场景：0=好友，1=朋友圈
     */
    private fun shareToWeChat(scene: Int) {
        // 检查朋友圈支持
        if (scene == 1 && !WeChatManager.isSupportTimeline()) {
            // Timeline sharing is refused up front when unsupported, so shareWebpage is not called
            // for scene 1 in that case.
            android.widget.Toast.makeText(
                requireContext(),
                "当前微信版本不支持分享到朋友圈",
                android.widget.Toast.LENGTH_SHORT
            ).show()
            return
        }

        // 演示用：分享官网链接
        val success = WeChatManager.shareWebpage(
            webpageUrl = "https://share.example",
            title = "Miravik - AI 创意平台",
            description = "探索 AI 驱动的创意世界，让创作更简单",
            scene = scene
        )

        // 检查是否成功触发
        if (success) {
            // Any scene other than 0 is labelled as timeline in the message.
            val shareTarget = if (scene == 0) "好友" else "朋友圈"
            android.widget.Toast.makeText(
                requireContext(),
                "正在打开微信分享到${shareTarget}...",
                android.widget.Toast.LENGTH_SHORT
            ).show()
        } else {
            // A false result from shareWebpage only shows a retry prompt; nothing is retried
            // automatically.
            android.widget.Toast.makeText(
                requireContext(),
                "分享失败，请重试",
                android.widget.Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun openInspirationList() {
        try {
            // Opens the Kuikly page registered as inspiration_list with empty parameters. A
            // failure to launch is logged and shown as a toast and does not crash the screen.
            KuiklyRenderActivity.start(requireContext(), "inspiration_list", JSONObject())
        } catch (e: Exception) {
            android.util.Log.e("DemoListFragment", "Failed to open InspirationListPage", e)
            android.widget.Toast.makeText(requireContext(), "灵感列表页面加载失败", android.widget.Toast.LENGTH_LONG).show()
        }
    }
    
    private fun openShakeDemo() {
        try {
            // Follows the same pattern as openInspirationList, with the page name shake_demo.
            KuiklyRenderActivity.start(requireContext(), "shake_demo", JSONObject())
        } catch (e: Exception) {
            android.util.Log.e("DemoListFragment", "Failed to open ShakeDemoPage", e)
            android.widget.Toast.makeText(requireContext(), "摇一摇页面加载失败", android.widget.Toast.LENGTH_LONG).show()
        }
    }
    
    private fun handleBackPressed() {
        println("🔙 DemoList 返回按钮被点击")
        // Finishes the hosting activity directly instead of popping the fragment back stack.
        requireActivity().finish()
    }
    
    /**
     * 更新环境按钮文字
     */
    private fun updateEnvironmentButtonText() {
        val currentEnv = NetUrl.getCurrentEnvironment()
        // The when covers every AppEnvironment value without an else, so adding a value needs a
        // branch here and in both mappings in showEnvironmentDialog.
        val envText = when (currentEnv) {
            AppEnvironment.DEVELOP -> "当前环境：测试环境"
            AppEnvironment.PRE_RELEASE -> "当前环境：预发布环境"
            AppEnvironment.RELEASE -> "当前环境：生产环境"
        }
        binding.btnSwitchEnvironment.text = envText
    }
    
    /**
     * 显示环境切换对话框
     */
    private fun showEnvironmentDialog() {
        val currentEnv = NetUrl.getCurrentEnvironment()
        // The index order here must match both the checkedItem mapping and the which mapping
        // below: 0 is test, 1 is pre-release and 2 is production.
        val environments = arrayOf("测试环境", "预发布环境", "生产环境")
        
        // 根据当前环境设置默认选中项
        val checkedItem = when (currentEnv) {
            AppEnvironment.DEVELOP -> 0
            AppEnvironment.PRE_RELEASE -> 1
            AppEnvironment.RELEASE -> 2
        }
        
        AlertDialog.Builder(requireActivity())
            .setTitle("切换运行环境")
            .setSingleChoiceItems(environments, checkedItem) { dialog, which ->
                val targetEnv = when (which) {
                    0 -> AppEnvironment.DEVELOP
                    1 -> AppEnvironment.PRE_RELEASE
                    2 -> AppEnvironment.RELEASE
                    else -> AppEnvironment.DEVELOP
                }
                
                // Choosing the already active item only closes the dialog; for example, tapping
                // production while on RELEASE skips the whole restart sequence.
                if (targetEnv != currentEnv) {
                    // The switch happens before logout and before the process is killed, so
                    // whatever NetUrl records is done by the time exitProcess runs.
                    NetUrl.switchEnvironment(requireActivity(), targetEnv)
                    Toaster.show("已切换到${environments[which]}")
                    dialog.dismiss()
                    LoginUtils.logout()
                    // 重启 APP 以应用新环境
                    val intent = requireActivity().packageManager
                        .getLaunchIntentForPackage(requireActivity().packageName)
                    // CLEAR_TOP together with NEW_TASK starts the launcher activity as the entry
                    // point of a task, from outside the current activity stack.
                    intent?.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_NEW_TASK
                    )
                    startActivity(intent!!)
                    requireActivity().finish()
                    // Ending the process drops every in-memory state tied to the old environment,
                    // and the launch intent started above brings the app back up.
                    exitProcess(0)
                } else {
                    dialog.dismiss()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }
    
    private fun openWebView() {
        // Surrounding whitespace is trimmed, so input made only of spaces counts as empty.
        val inputUrl = binding.etUrlInput.text.toString().trim()
        if (inputUrl.isEmpty()) {
            android.widget.Toast.makeText(requireContext(), "请输入URL", android.widget.Toast.LENGTH_SHORT).show()
            return
        }
        
        // 智能URL处理
        val finalUrl = buildCompleteUrl(inputUrl)
        
        // Opens the normalised URL, and the log line prints the raw input next to it.
        WebViewActivity.start(requireContext(), finalUrl, "WebView测试")
        println("🌐 打开WebView: $inputUrl -> $finalUrl")
    }
    
    /**
     * 构建完整的URL
     */
    private fun buildCompleteUrl(inputUrl: String): String {
        // 1. 如果已经是完整的URL则直接使用
        if (inputUrl.startsWith("http://") || inputUrl.startsWith("https://") || inputUrl.startsWith("file://")) {
            return inputUrl
        }
        
        // 2. 如果是相对路径，使用当前域名拼接
        if (inputUrl.startsWith("/")) {
            // The domain and path are joined as they are: a domain D and input "/page" give D +
            // "/page", with no slash added or removed.
            return EnvironmentConfig.getCurrentDomain() + inputUrl
        }
        
        // 3. 如果都不是，默认使用https
        return "https://" + inputUrl
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        println("🗑️ DemoListFragment 已销毁")
        // Clearing the binding releases the view hierarchy, which the fragment can outlive while
        // it sits on the back stack.
        _binding = null
    }
}
