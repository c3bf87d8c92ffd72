/*
 * Gates each plugin's collection and reporting by a daily per-plugin report count and random
 * sampling against configured rates. resetReportNum compares today's day number with the stored
 * one to zero or reload every plugin's count, addPluginReportNum increments and persists a count,
 * and the sampling checks pass only while that count stays under the plugin's limit.
 */
package com.tencent.rmonitor.base.plugin.monitor

import com.tencent.rmonitor.base.config.ConfigProxy
import com.tencent.rmonitor.base.config.PluginCombination
import com.tencent.rmonitor.base.meta.BaseInfo

/** * 插件黑白名单统一处理 */
object PluginController {

    /**
     * 取整天天数
     */
    private val startDate =
        Math.rint(((System.currentTimeMillis() / (1000 * 60 * 60 * 24)).toFloat()).toDouble())
            .toFloat()
            .toLong()


    /**
     * 检查日期，如果发现时间过去了一天，就重置一下上报的次数
     */
    fun resetReportNum() {

        // Without preferences the fallback is today, so the difference is zero and nothing is
        // reset.
        val lastReportDate = BaseInfo.sharePreference?.getLong(
            "last_start_date",
            0L
        ) ?: startDate

        // Day numbers count whole UTC days since the epoch; stored 19000 and today 19001 gives 1,
        // so all counts reset. A later stored date reloads counts instead.
        if (startDate - lastReportDate > 0L) {
            BaseInfo.editor.putLong("last_start_date", startDate)
            PluginCombination.each { plugin ->
                plugin.curReportNum = 0
                BaseInfo.editor.putInt("count_plugin_" + plugin.pluginName, 0)
            }
            BaseInfo.editor.apply()
        } else {
            BaseInfo.sharePreference?.let { sp ->
                // 如果是同一天的话，则载入
                PluginCombination.each { plugin ->
                    plugin.curReportNum = sp.getInt("count_plugin_" + plugin.pluginName, 0)
                }
            }
        }
    }

    /**
     * 增记上报的次数
     */
    fun addPluginReportNum(pluginName: String) {
        // Unknown plugin names are ignored, and the count is persisted so it survives a restart on
        // the same day.
        ConfigProxy.config.ax(pluginName)?.let { it ->
            it.curReportNum++
            BaseInfo.editor.putInt("count_plugin_" + it.pluginName, it.curReportNum)
            BaseInfo.editor.apply()
        }
    }

    /**
     * 是否满足上报和采集条件
     */
    fun canCollect(pluginName: String): Boolean {
        return ConfigProxy.config.ax(pluginName)?.run {
            // Collection stops once the count reaches the limit xD; a limit of 0 always blocks.
            curReportNum < config.xD
        } ?: false
    }

    /**
     * 是否在采集范围。
     * 配置是否开启
     */
    fun whetherPluginSampling(pluginName: String): Boolean {
        // A missing plugin or config counts as disabled.
        return ConfigProxy.config.ax(pluginName)?.config?.enabled
            ?: false
    }

    /**
     * 接口被调用时，单个插件是否允许进行事件采样
     */
    fun whetherPluginEventSampling(pluginName: String): Boolean {
        if (canCollect(pluginName)) {
            val sampling = ConfigProxy.config.ax(pluginName)?.config?.xE
                ?: 0f
            // Math.random is in [0,1), so a rate of 0 never passes and 1 always does.
            if (Math.random() < sampling) {
                return true
            }
        }
        return false
    }

    /**
     * 对某个插件进行上报采样
     */
    fun whetherPluginReportSampling(pluginName: String): Boolean {
        if (canCollect(pluginName)) {
            // A missing config gives rate 0, so this returns false.
            val reportSampling = ConfigProxy.config.ax(pluginName)?.config?.xF
                ?: 0f
            if (Math.random() < reportSampling) {
                return true
            }
        }
        return false
    }

    /**
     * 对某个插件进行采样
     * @param pluginName 插件名字
     * @param sampling 采样
     */
    @JvmStatic
    fun whetherPluginSampling(pluginName: String, sampling: Float): Boolean {
        // Only the count limit comes from config; the caller supplies the rate.
        if (canCollect(pluginName)) {
            if (Math.random() < sampling) {
                return true
            }
        }
        return false
    }
}
