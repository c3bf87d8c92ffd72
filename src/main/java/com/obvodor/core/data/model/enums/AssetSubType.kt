/*
 * Names finer asset roles such as copy, cover, music, narration, and video intro and outro, keyed
 * by contiguous integer codes 0 to 19. Lookups by code or by exact constant name fall back to
 * ASSET_SUB_TYPE_UNKNOWN.
 */
package com.obvodor.core.data.model.enums

/**
 素材子类型
 */
enum class AssetSubType(val value: Int) {
    ASSET_SUB_TYPE_UNKNOWN(0),                 // 未知素材子类型

    ASSET_SUB_TYPE_SCRIPT(1),                  // 侧边栏文案
    ASSET_SUB_TYPE_TITLE(2),                   // 片名
    ASSET_SUB_TYPE_COVER(3),                   // 封面图片
    ASSET_SUB_TYPE_LOGO(4),                    // LOGO,角标
    ASSET_SUB_TYPE_AD(5),                      // 广告音
    ASSET_SUB_TYPE_SCENE(6),                   // 静态场景
    ASSET_SUB_TYPE_BGM(7),                     // 背景音乐
    ASSET_SUB_TYPE_TTS(8),                     // 旁白音
    ASSET_SUB_TYPE_VIRTUAL_MAN(9),             // 数字人视频
    ASSET_SUB_TYPE_ORIGIN_VIDEO(10),           // 原始视频
    ASSET_SUB_TYPE_ORIGIN_IMAGE(11),           // 原始图片
    ASSET_SUB_TYPE_STICKER(12),                // 贴纸
    ASSET_SUB_TYPE_SELL_POINT(13),             // 卖点
    ASSET_SUB_TYPE_WARNING_TEXT(14),           // 警示文本
    ASSET_SUB_TYPE_SOUND_EFFECT(15),           // 音效
    ASSET_SUB_TYPE_IMAGE_MATTING(16),          // 智能抠图
    ASSET_SUB_TYPE_EDIT_RENDER(17),            // 剪辑渲染 后续素材
    ASSET_SUB_TYPE_VIDEO_PREFIX(18),           // 片头
    ASSET_SUB_TYPE_VIDEO_SUFFIX(19);           // 片尾

    companion object {
        /**
         * Any code outside 0 to 19 gives the unknown entry; a new constant needs an unused value,
         * because the first match in declaration order wins and a duplicate would never be
         * returned.
         */
        fun fromValue(value: Int): AssetSubType =
                AssetSubType.values().firstOrNull { it.value == value } ?: ASSET_SUB_TYPE_UNKNOWN
        fun fromName(name: String): AssetSubType =
                AssetSubType.values().firstOrNull { it.name == name } ?: ASSET_SUB_TYPE_UNKNOWN
    }
}
