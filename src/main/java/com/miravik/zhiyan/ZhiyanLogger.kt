/*
 * Writes messages to the Android log under the tag ZhiyanReport, dropping any whose severity is
 * below the configured threshold. The four shortcut methods all go through log. It first filters,
 * then adds a bracketed level prefix, then picks the matching Log call.
 */
package com.miravik.zhiyan

import android.util.Log

/**
 * 日志输出工具
 */
class ZhiyanLogger(
    private var level: ZhiyanLogLevel,
) {
    fun log(
        level: ZhiyanLogLevel,
        message: String,
    ) {
        // With a WARN (2) threshold, an INFO (1) message is dropped and an ERROR (3) message is
        // printed. A SILENT threshold suppresses everything, and a message logged at SILENT stops
        // at the prefix step.
        if (level.level < this.level.level || this.level == ZhiyanLogLevel.SILENT) return

        val prefix =
            when (level) {
                ZhiyanLogLevel.DEBUG -> "[DEBUG]"
                ZhiyanLogLevel.INFO -> "[INFO]"
                ZhiyanLogLevel.WARN -> "[WARN]"
                ZhiyanLogLevel.ERROR -> "[ERROR]"
                ZhiyanLogLevel.SILENT -> return
            }

        val fullMessage = "$prefix $message"
        when (level) {
            ZhiyanLogLevel.DEBUG -> Log.d("ZhiyanReport", fullMessage)
            ZhiyanLogLevel.INFO -> Log.i("ZhiyanReport", fullMessage)
            ZhiyanLogLevel.WARN -> Log.w("ZhiyanReport", fullMessage)
            ZhiyanLogLevel.ERROR -> Log.e("ZhiyanReport", fullMessage)
            ZhiyanLogLevel.SILENT -> {} // 不输出
        }
    }

    fun debug(message: String) = log(ZhiyanLogLevel.DEBUG, message)

    fun info(message: String) = log(ZhiyanLogLevel.INFO, message)

    fun warn(message: String) = log(ZhiyanLogLevel.WARN, message)

    fun error(message: String) = log(ZhiyanLogLevel.ERROR, message)

    companion object
}
