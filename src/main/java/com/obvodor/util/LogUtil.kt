/*
 * Mirrors messages to Logcat and, once init has run, queues them for a single background thread
 * that appends each one as a timestamped line to a log file for the current day. init picks the
 * log directory, submits cleanup of week-old files, and then starts an endless writer loop on the
 * same single-thread executor. The executor runs tasks in order, so cleanup finishes before the
 * loop takes over the thread. Calls made before init reach only Logcat. logCrash drains the queue
 * on the caller's thread, and writeLogToFile is synchronized so that this drain and the writer
 * never append or format at the same time.
 */
package com.obvodor.util

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import kotlin.io.use

object LogUtil {
    // ============ 日志类型枚举 ============
    enum class LogType(val prefix: String) {
        DEBUG("D"),
        INFO("I"),
        WARN("W"),
        ERROR("E"),
        NETWORK("NET"),
        CRASH("CRASH")
    }

    // ============ 配置参数 ============
    private lateinit var logDir: File                     // 日志目录
    /**
     * Only read through getLogFile inside the synchronized writeLogToFile, so one thread uses it at a time.
     * File names take the form app_ plus a yyyy-MM-dd date.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    /**
     * Like dateFormat, this is read only inside the synchronized writeLogToFile, because
     * SimpleDateFormat holds mutable state.
     */
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
    /**
     * There is one thread, and the writer loop never returns, so any task submitted after
     * startLogWriter would never run.
     */
    private val logExecutor = Executors.newSingleThreadExecutor() // 独立线程池

    /**
     * The timestamp is captured when the entry is queued, so the time in the file is the moment of
     * the call, not the moment of writing.
     */
    private data class LogEntry(
        val type: LogType,
        val tag: String,
        val message: String,
        val timestamp: Long = System.currentTimeMillis()
    )

    // ============ 核心变量 ============
    private val logQueue = LinkedBlockingQueue<LogEntry>() // 日志队列
    /**
     * This gates both addLog and writeLogToFile; it stays false if directory setup throws, so a
     * later init call retries.
     */
    private var isInitialized = false                     // 是否已初始化
    private var isShowLog = true

    /**
     * 设置日志显示开关
     */
    fun setShowLog(isShowLog: Boolean) {
        this.isShowLog = isShowLog
    }

    // ============ 初始化方法 ============
    /**
     * 初始化日志工具
     */
    fun init(context: Context) {
        // The early return stops a second call from re-picking the directory or submitting a
        // second writer loop.
        if (isInitialized) return

        try {
            // 创建日志目录
            logDir = context.getExternalFilesDir(null)?.let {
                File(it, "MiravikLogs").apply {
                    if (!exists()) mkdirs()
                }
            } ?: run {
                // 如果无法获取外部存储，使用内部存储
                File(context.filesDir, "MiravikLogs").apply {
                    if (!exists()) mkdirs()
                }
            }

            // This must be set before the writer starts, since writeLogToFile drops entries while
            // it is false.
            isInitialized = true

            // 启动旧日志清理（须在写入线程占用单线程池之前提交）
            cleanOldLogs()

            // 启动日志写入线程
            startLogWriter()

            Log.i("LogUtil", "日志工具初始化成功，日志目录：${logDir.absolutePath}")
        } catch (e: Exception) {
            Log.e("LogUtil", "日志工具初始化失败", e)
        }
    }

    /**
     * 启动后台日志写入线程
     */
    private fun startLogWriter() {
        // take blocks until an entry arrives; only an interrupt ends the loop, and any other
        // exception is logged and the loop keeps going.
        logExecutor.execute {
            while (true) {
                try {
                    val logEntry = logQueue.take()  // 阻塞获取日志
                    writeLogToFile(logEntry)
                } catch (e: InterruptedException) { // 线程被中断
                    Log.e("LogUtil", "日志写入线程被中断", e)
                    break
                } catch (e: Exception) {
                    Log.e("LogUtil", "写入日志失败", e)
                }
            }
        }
    }

    /**
     * 将日志写入文件
     */
    @Synchronized
    private fun writeLogToFile(entry: LogEntry) {
        if (!isInitialized) return

        try {
            // Every type goes to the same daily file; the type shows only as the prefix inside the
            // line.
            val logFile = getLogFile(entry.type)
            val timeStr = timeFormat.format(Date(entry.timestamp))
            // For example, e("Api", "fail") produces "<time> [E/Api] fail" followed by a newline.
            val logLine = "$timeStr [${entry.type.prefix}/${entry.tag}] ${entry.message}\n"

            // The file is opened in append mode and closed after each line; toByteArray encodes as
            // UTF-8.
            FileOutputStream(logFile, true).use { fos ->
                fos.write(logLine.toByteArray())
            }
        } catch (e: Exception) {
            Log.e("LogUtil", "写入日志文件失败", e)
        }
    }

    /**
     * 获取日志文件
     */
    private fun getLogFile(type: LogType): File {
        // The date comes from the current clock, not from the entry's timestamp, so an entry
        // queued just before midnight but written after it lands in the next day's file.
        val dateStr = dateFormat.format(Date())
        val fileName = "app_$dateStr.log"
        return File(logDir, fileName)
    }

    /**
     * 清理1周前的旧日志
     */
    private fun cleanOldLogs() {
        logExecutor.execute {
            try {
                // 7 days × 24 × 60 × 60 × 1000 = 604,800,000 ms; the final Long factor keeps the
                // product in Long.
                val sevenDaysAgo = System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L
                // listFiles returns null when the directory can't be read, and the safe call then
                // skips cleanup.
                val files = logDir.listFiles()
                files?.forEach { file ->
                    if (file.isFile && file.lastModified() < sevenDaysAgo) {
                        val deleted = file.delete()
                        Log.i("LogUtil", "删除过期日志：${file.name}, 结果：$deleted")
                    }
                }
            } catch (e: Exception) {
                Log.e("LogUtil", "清理过期日志失败", e)
            }
        }
    }

    // ============ 公共日志方法 ============
    fun d(tag: String, message: String) {
        // Logcat always receives the message; the file gets it only after init.
        Log.d(tag, message)
        addLog(LogType.DEBUG, tag, message)
    }

    fun i(tag: String, message: String) {
        Log.i(tag, message)
        addLog(LogType.INFO, tag, message)
    }

    fun w(tag: String, message: String, throwable: Throwable? = null) {
        Log.w(tag, message, throwable)
        // With a throwable, the full stack trace follows the message on new lines, for example
        // "timeout\n<trace>".
        val fullMessage = if (throwable != null) {
            "$message\n${getStackTraceString(throwable)}"
        } else {
            message
        }
        addLog(LogType.WARN, tag, fullMessage)
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
        val fullMessage = if (throwable != null) {
            "$message\n${getStackTraceString(throwable)}"
        } else {
            message
        }
        addLog(LogType.ERROR, tag, fullMessage)
    }

    /**
     * This overload and e(message) use the fixed tag LogUtil.
     */
    fun d(message: String) {
        Log.d("LogUtil", message)
        addLog(LogType.DEBUG, "LogUtil", message)
    }

    fun e(message: String) {
        e("LogUtil", message)
    }

    /**
     * 特殊日志：网络请求
     */
    fun logNetwork(message: String) {
        // Network messages go only to the file, never to Logcat.
        addLog(LogType.NETWORK, "Network", message)
    }

    /**
     * 特殊日志：崩溃信息
     */
    fun logCrash(throwable: Throwable) {
        // A fresh formatter is used here because this runs on the caller's thread outside the lock
        // that guards timeFormat.
        val crashInfo = "==================== 崩溃信息 ====================\n" +
                "时间：${SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Date())}\n" +
                "异常类型：${throwable.javaClass.name}\n" +
                "异常消息：${throwable.message}\n" +
                "堆栈信息：\n${getStackTraceString(throwable)}\n" +
                "=".repeat(50) + "\n"

        Log.e("LogUtil", crashInfo)
        addLog(LogType.CRASH, "Crash", crashInfo)

        // Drains pending entries right away on this thread instead of waiting for the background
        // writer.
        flushLogs()
    }

    // ============ 内部方法 ============
    private fun addLog(type: LogType, tag: String, message: String) {
        if (!isInitialized) return

        try {
            val logEntry = LogEntry(type, tag, message)
            // The queue is unbounded, so offer never rejects; it simply grows if the writer falls
            // behind.
            logQueue.offer(logEntry)
        } catch (e: Exception) {
            Log.e("LogUtil", "添加日志到队列失败", e)
        }
    }

    /**
     * 刷新队列中的所有日志（用于崩溃时）
     */
    private fun flushLogs() {
        // The writer thread may take the last entry between this check and poll, which is why a
        // null from poll is ignored.
        while (logQueue.isNotEmpty()) {
            try {
                val logEntry = logQueue.poll()
                logEntry?.let { writeLogToFile(it) }
            } catch (e: Exception) {
                Log.e("LogUtil", "刷新日志失败", e)
            }
        }
    }

    /**
     * printStackTrace includes the cause chain, so nested exceptions appear in the text as well.
     */
    private fun getStackTraceString(throwable: Throwable): String {
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        throwable.printStackTrace(pw)
        return sw.toString()
    }

    private val gson: Gson by lazy {  // 使用懒加载，避免重复创建实例
        Gson()
    }
}
