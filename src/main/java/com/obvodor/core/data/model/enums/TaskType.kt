/*
 * Task categories with fixed integer codes, converted back from a raw code or a constant name
 * through fromValue and fromName, each falling back to TASK_TYPE_UNKNOWN.
 */
package com.obvodor.core.data.model.enums

/**
 * value is the code that lookups match on. fromValue returns the first entry with that value, so
 * two constants sharing a value would make the later one unreachable.
 */
enum class TaskType(val value: Int) {
    /**
     * Zero doubles as the fallback result of both lookups, so callers cannot tell a real code 0
     * from an unmatched input.
     */
    TASK_TYPE_UNKNOWN(0),
    TASK_TYPE_AIGC_GAME(1),
    TASK_TYPE_AIGC_PRODUCT_MIX_CUT(2),
    TASK_TYPE_AIGC_NOVEL(3),
    TASK_TYPE_AIGC_MINI_SERIES(4),
    TASK_TYPE_AIGC_ORAL(5),
    TASK_TYPE_AIGC_HOME(6),
    TASK_TYPE_AIGC_CAR(7),
    TASK_TYPE_AIGC_EDIT(8),
    TASK_TYPE_USER_UPLOAD(9),
    TASK_TYPE_TEXT2IMG(10),
    TASK_TYPE_IMG2IMG(11),
    TASK_TYPE_IMG2VIDEO(12),
    TASK_TYPE_ANY_MOTION_VIDEO(13),
    TASK_TYPE_TEMPLATE_VIDEO(14),
    TASK_TYPE_AIGC_HOME_SAME_STYLE(15), // 家居行业，同款风格
    TASK_TYPE_AIGC_HOME_SPACE_VIEW(16), // 家居行业， 空间视图V2
    TASK_TYPE_AIGC_GAME_MIX_CUT_SCRIPT(17), // 游戏混剪 智能脚本
    TASK_TYPE_AIGC_GAME_MIX_CUT_BGM(18), // 游戏混剪 智能bgm（mv）
    TASK_TYPE_AIGC_HUXUAN(19), // 小说
    TASK_TYPE_AIGC_CAR_ORAL(20), // 汽车口播

    TASK_TYPE_AIGC_FINANCE_ORAL(21), // 金融口播

    TASK_TYPE_AIGC_LIVE_SCRIPT(22), // 直播带货脚本

    TASK_TYPE_AIGC_IDEA(23), // 脚本灵感
    TASK_TYPE_AIGC_ASSET_LIB(24), // 素材库
    TASK_TYPE_AIGC_NOVEL_IMAGE(25), // 小说生图

    TASK_TYPE_AIGC_HEALTH_ORAL(26), // 保健口播

    TASK_TYPE_AIGC_PHOTO_AVATAR(27), // 照片数字人 同风格生视频

    TASK_TYPE_AIGC_HOME_ORAL(28), // 家装口播

    TASK_TYPE_AIGC_TEXT2VIDEO(29), // 文生视频(目前用于保存文生视、文生图中渲染的视频)

    TASK_TYPE_AIGC_PRODUCT_IMAGE(30), // 电商Ai商品图

    TASK_TYPE_AIGC_SOCIAL_ORAL(31), // 八大行补口播

    TASK_TYPE_AIGC_SOCIAL(32), // 八大行业: 如营销视频，营销海报，营销文案，营销信息卡片等等

    TASK_TYPE_AIGC_GAME_MIX_CUT_STORY(33), // 游戏混剪故事生产

    TASK_TYPE_SHORT_DRAMA_NARRATIVE(34), // 小说到短剧剧情转化
    TASK_TYPE_COMMODITY_SYNTHESIS(35), // 商品合成
    TASK_TYPE_POSTER_MKT(36), // 营销海报
    TASK_TYPE_WECHAT_PRODUCT_IMAGE(37), // 微信电商营销图
    TASK_TYPE_INTELLIGENT_ADVERTISING(38), // 智能广告（微信）
    TASK_TYPE_AIGC_RENDER(39), // 广告模版
    TASK_TYPE_GAME_IMAGE(40), // 游戏境外海报
    TASK_TYPE_MARKETING_VIDEO(41), // 营销视频（剪辑中心）
    TASK_TYPE_IMAGE_AI_EDIT(42), // 图片AI编辑

    TASK_TYPE_AIGC_ALL_ORAL(43), // JSD智能口播

    /**
     * The inline note says this type keeps only a stored record with no processing of its own.
     */
    TASK_TYPE_ONLINE_RENDER(44), // 在线渲染（只保存数据库记录，本身无任何实际逻辑处理）
    TASK_TYPE_OFFLINE_RENDER(45), // 离线渲染（主要用于离线渲染锁定使用）
    TASK_TYPE_TEST_EVAL(46), // 模型评测任务类型
    TASK_TYPE_AIGC_TEXT2VIDEO_V2(47), // 文生视频(新版支持参考图)
    TASK_TYPE_GEN_IMAGE(48), // 图片生成（AI 生图类型，包括文生图、图生图）
    TASK_TYPE_GEN_VIDEO(49), // 视频生成（AI 生视频类型，包括文生视频、图生视频）

    /**
     * Codes jump from 49 to 1000 and later to 2001. Lookups search by equality, not position, so
     * the gaps do not affect them.
     */
    TASK_TYPE_QYT(1000), // 千影台
    TASK_TYPE_AUDIT_REJECT_OPT(1001), // 审核拒绝后操作项
    TASK_TYPE_YS(1002), // 营销视频（剪辑中心） -- 魔力大景旧版-垂直
    TASK_TYPE_AI_LIVE(1003), // AI 直播
    TASK_TYPE_LIVE_PRODUCT_VIDEO(1004), // 直播-生商品视频纯后端任务（无监控生成基础数据任务）

    //-----------------------------------------------------------
    TASK_TYPE_IMAGE_TEMPLATE_RENDER(2001), // 图片模板渲染
    TASK_TYPE_VIDEO_TEMPLATE_RENDER(2002), // 视频模板渲染
    TASK_TYPE_IMAGE_OUTPAINTING(2003), // 图片反推
    TASK_TYPE_VIDEO_MIX_CUT(2004), // 视频混剪
    TASK_TYPE_VIDEO_RESIZE(2005), // 视频反向裁剪
    TASK_TYPE_NINE_PRODUCT_IMAGE(2006), // 九宫格产品图
    TASK_TYPE_SHORT_DRAMA_LOW_PLAY_IMAGE(2007), // 低播短剧图片
    TASK_TYPE_SHORT_DRAMA_HIGH_PLAY_IMAGE(2008), // 高播短剧图片-生图
    TASK_TYPE_SHORT_DRAMA_HIGH_PLAY_ORIGIN(2009), // 高播短剧图片-工作台
    TASK_TYPE_SHORT_DRAMA_HIGH_PLAY_HISTORY(2010), // 高播短剧图片-风格
    TASK_TYPE_SHORT_DRAMA_HIGH_PLAY_RESIZE(2011), // 高播短剧图片-多尺寸

    /**
     * The lone semicolon closes the entry list, so new constants can be added above it without
     * touching the previous line.
     */
    ;

    companion object {
        /**
         * A linear search over all 66 entries on each call. An unlisted code such as 50 returns
         * TASK_TYPE_UNKNOWN.
         */
        fun fromValue(value: Int) = entries.find { it.value == value } ?: TASK_TYPE_UNKNOWN
        /**
         * Exact, case-sensitive match on the constant name, so "task_type_qyt" or a trailing space
         * yields TASK_TYPE_UNKNOWN.
         */
        fun fromName(name: String) = entries.find { it.name == name } ?: TASK_TYPE_UNKNOWN
    }
}
