/*
 * Installs a process-wide uncaught-exception handler that writes a detailed crash report to the
 * log, then passes the crash to the previously installed handler and ends the process. The single
 * instance comes from a synchronized lazy property, and init must run at startup to capture the
 * application context and the prior default handler. On a crash, uncaughtException builds the
 * report with collectCrashInfo, which formats device, package, memory and thread data and uses
 * getDetailStackTrace for the exception's cause chain, then logs it through LogUtil.
 */
package com.miravik.utils

import android.content.Context
import android.os.Build
import com.obvodor.util.LogUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.LazyThreadSafetyMode

class CrashHandler private constructor() : Thread.UncaughtExceptionHandler {

    private var defaultHandler: Thread.UncaughtExceptionHandler? = null
    private var context: Context? = null

    companion object {
        val instance: CrashHandler by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { CrashHandler() }
    }

    fun init(context: Context) {
        this.context = context.applicationContext
        // The current default is read before this handler replaces it; reversing the two steps
        // would make defaultHandler point back at this instance.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            val crashInfo = collectCrashInfo(thread, throwable)
            LogUtil.logCrash(throwable)
            LogUtil.e("CrashHandler", crashInfo)

            // Pauses half a second after logging, before the finally block delegates and kills the
            // process.
            Thread.sleep(500)

        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // The finally block runs even when building or logging the report throws, so the
            // previous handler is still called and the process still ends with exit status 1.
            defaultHandler?.uncaughtException(thread, throwable)

            android.os.Process.killProcess(android.os.Process.myPid())
            System.exit(1)
        }
    }

    private fun collectCrashInfo(thread: Thread, throwable: Throwable): String {
        val sb = StringBuilder()

        sb.appendLine()
        sb.appendLine("==================== 应用崩溃 ====================")

        sb.appendLine("崩溃时间：${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())}")
        sb.appendLine()

        sb.appendLine("---------- 信息 ----------")
        sb.appendLine("Android版本：${Build.VERSION.RELEASE}")
        sb.appendLine("API Level：${Build.VERSION.SDK_INT}")
        sb.appendLine("CPU ABI：${Build.SUPPORTED_ABIS.joinToString()}")
        sb.appendLine()

        // context stays null until init runs, and in that case the package section is left out of
        // the report.
        context?.let { ctx ->
            try {
                val packageInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
                sb.appendLine("---------- 应用信息 ----------")
                sb.appendLine("应用包名：${ctx.packageName}")
                sb.appendLine("应用版本：${packageInfo.versionName}")
                sb.appendLine("版本代码：${packageInfo.versionCode}")
                sb.appendLine()
            } catch (e: Exception) {
                sb.appendLine("应用信息获取失败：${e.message}")
                sb.appendLine()
            }
        }

        sb.appendLine("---------- 内存信息 ----------")
        val runtime = Runtime.getRuntime()
        // Integer division truncates to whole megabytes, for example 268,435,456 bytes becomes
        // 256MB; used memory is allocated minus free.
        val maxMemory = runtime.maxMemory() / 1024 / 1024
        val totalMemory = runtime.totalMemory() / 1024 / 1024
        val freeMemory = runtime.freeMemory() / 1024 / 1024
        sb.appendLine("最大内存：${maxMemory}MB")
        sb.appendLine("已分配内存：${totalMemory}MB")
        sb.appendLine("空闲内存：${freeMemory}MB")
        sb.appendLine("已使用内存：${totalMemory - freeMemory}MB")
        sb.appendLine()

        sb.appendLine("---------- 线程信息 ----------")
        sb.appendLine("崩溃线程：${thread.name}")
        sb.appendLine("线程ID：${thread.id}")
        sb.appendLine("线程优先级：${thread.priority}")
        sb.appendLine("线程状态：${thread.state}")
        sb.appendLine()

        sb.appendLine("---------- 异常信息 ----------")
        sb.appendLine("异常类型：${throwable.javaClass.name}")
        sb.appendLine("异常消息：${throwable.message ?: "无消息"}")
        sb.appendLine()
        sb.appendLine("---------- 异常堆栈 ----------")
        sb.append(getDetailStackTrace(throwable))
        sb.appendLine()

        sb.appendLine("---------- 所有线程堆栈 ----------")
        // Includes a stack for every live thread, not only the crashing one.
        Thread.getAllStackTraces().forEach { (t, stackTraceElements) ->
            sb.appendLine("线程：${t.name} (ID: ${t.id})")
            stackTraceElements.forEach { element ->
                sb.appendLine("  at $element")
            }
            sb.appendLine()
        }

        sb.appendLine("================================================")

        return sb.toString()
    }

    private fun getDetailStackTrace(throwable: Throwable): String {
        val sb = StringBuilder()
        var currentThrowable: Throwable? = throwable
        var depth = 0

        // Follows the cause chain for at most 10 throwables, so the loop also ends if a chain
        // refers back to itself. For A caused by B, the text is A's header and frames, a blank
        // line, then "Caused by: B" with B's frames.
        while (currentThrowable != null && depth < 10) {
            if (depth > 0) {
                sb.append("Caused by: ")
            }
            sb.append(currentThrowable.javaClass.name)
            if (currentThrowable.message != null) {
                sb.append(": ").append(currentThrowable.message)
            }
            sb.appendLine()

            currentThrowable.stackTrace.forEach { element ->
                sb.appendLine("  at $element")
            }

            currentThrowable = currentThrowable.cause
            depth++
            if (currentThrowable != null) {
                sb.appendLine()
            }
        }

        return sb.toString()
    }
}
