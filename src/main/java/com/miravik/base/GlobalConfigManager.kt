/*
 * Stores a list of ToolTipsBean as a single Gson JSON string in MMKV under "app_tool_tips" and
 * reads it back. Errors are logged and swallowed, so callers never see an exception, and reads
 * fall back to an empty list.
 */
package com.miravik.base

import com.obvodor.core.data.model.entity.ToolTipsBean
import com.obvodor.ext.util.mmkv
import com.obvodor.util.LogUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 配置数据管理类
 * 用于保存和获取 toolTips 等配置数据
 */
object GlobalConfigManager {
    
    private val gson: Gson = Gson()

    /**
     * 保存 toolTips 数据到 MMKV
     * @param toolTips toolTips 数组
     */
    fun saveToolTips(toolTips: List<ToolTipsBean>) {
        try {
            // An empty list is saved as "[]", which is not empty, so a later read parses it back
            // into an empty list.
            val json = gson.toJson(toolTips)
            mmkv.encode("app_tool_tips", json)
            LogUtil.d("ToolTips 保存成功，共 ${toolTips.size} 条")
        } catch (e: Exception) {
            LogUtil.e("保存 app_tool_tips 数据失败: ${e.message}")
        }
    }

    /**
     * 获取保存的 toolTips 数据
     * @return 保存的 toolTips 数组，如果没有数据则返回空数组
     */
    fun getSavedToolTips(): List<ToolTipsBean> {
        val json = mmkv.decodeString("app_tool_tips")
        // Null means the key was never saved or has been removed; both null and "" return early
        // without parsing.
        if (json.isNullOrEmpty()) {
            return emptyList()
        }
        return try {
            // The TypeToken keeps the element type, so Gson builds ToolTipsBean objects rather
            // than generic maps.
            val type = object : TypeToken<List<ToolTipsBean>>() {}.type
            gson.fromJson<List<ToolTipsBean>>(json, type) ?: emptyList()
        } catch (e: Exception) {
            LogUtil.e("解析 app_tool_tips 数据失败: ${e.message}")
            emptyList()
        }
    }

    /**
     * 清除所有配置数据
     */
    fun clearAllConfig() {
        try {
            // Only the tooltip key is removed; other MMKV entries stay, and clearConfig handles
            // arbitrary keys.
            mmkv.remove("app_tool_tips")
            LogUtil.d("所有配置数据已清除")
        } catch (e: Exception) {
            LogUtil.e("清除配置数据失败: ${e.message}")
        }
    }

    /**
     * 清除指定的配置数据
     * @param key 配置数据的 key
     */
    fun clearConfig(key: String) {
        try {
            mmkv.remove(key)
            LogUtil.d("配置数据 '$key' 已清除")
        } catch (e: Exception) {
            LogUtil.e("清除配置数据 '$key' 失败: ${e.message}")
        }
    }
}
