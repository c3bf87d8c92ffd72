/*
 * Holds display settings for the artwork info drawer: panel width, author and artwork text, the
 * make-same switch, visibility and opacity, entry source, task type and I2V reference image URL.
 */
package com.miravik.kuikly.shared.components.artwork

import com.miravik.kuikly.shared.model.ArtworkDetailEnterSource
import com.tencent.kuikly.core.base.ComposeAttr

/**
 * ArtworkInfoDrawerView 属性定义
 */
class ArtworkInfoDrawerViewAttr : ComposeAttr() {
    /** 面板宽度 */
    var pageWidth: Float = 0f
    /** 是否显示做同款按钮 */
    var showMakeSameButton: Boolean = false
    /** 作者昵称 */
    var nickName: String = ""
    /** 作品描述 */
    var description: String = ""
    /** 作品提示词 */
    var promptText: String = ""
    var visible: Boolean = true
    var uiOpacity: Float = 1f
    /** 进入来源 */
    var enterSource: String = ArtworkDetailEnterSource.ARTWORK_LIST.value
    /** 任务类型 */
    var taskType: String = ""
    /** I2V 参考图 URL */
    var i2vReferImageUrl: String = ""
}
