package com.obvodor.core.data.model.enums

/**
 * value is the integer code that fromValue maps back to a constant. The codes are not contiguous:
 * 32, 35, 38–39 and 42–49 are among the unused ones, so each code must stay unique.
 */
enum class AigcType(val value: Int) {
    AIGC_TYPE_INVALID(0), // 无效任务
    AIGC_TYPE_AI_GENERATE(1), // 在线AI生成
    AIGC_TYPE_BATCH_GENERATE(2), // 离线AI生成
    AIGC_TYPE_PRODUCT_INPAINTING(3), // 商品透明抠图
    AIGC_TYPE_GAME_MODEL(4), // 游戏素材抠图
    AIGC_TYPE_DERIVE_OL(5), // 在线生成任务
    AIGC_TYPE_BATCH_GENERATE_HISTORY_GOOD_CASE(6), // 离线生成历史优质案例
    AIGC_TYPE_MATERIAL_OFFLINE(7), // 素材智能创意
    AIGC_TYPE_AI_NOVEL(8), // AI写稿
    AIGC_TYPE_TRANSFORM(9), // 素材转标
    AIGC_TYPE_MDPA_INPAINTING(10), // MDPA图片抠图
    AIGC_TYPE_DERIVE_OFFLINE(11), // 离线生成任务

    AIGC_TYPE_AI_FORME(12), // AI派单

    AIGC_TYPE_AI_IMG2IMG(13), // AI相似图
    AIGC_TYPE_NOVEL_SCROLL(14), // 写稿滚动
    AIGC_TYPE_NOVEL_RELEASE(15), // 写稿一键发布
    AIGC_TYPE_SUPPLIER(16), // 供应商任务
    AIGC_TYPE_DERIVE_OFFLINE_SUPPLIER(17), // 上新素材生成
    AIGC_TYPE_MIRAVIK_COPILOT_TEXT2IMG(18), // miravik copilot text2img
    AIGC_TYPE_MIRAVIK_COPILOT_IMG2IMG(19), // miravik copilot img2img
    AIGC_TYPE_AITEMPLATE_DERIVE_ONLINE(20), // 在线ai模版
    AIGC_TYPE_AITEMPLATE_DERIVE_OFFLINE(21), // 离线ai模版
    AIGC_TYPE_AITEMPLATE_TRANSFORM(22), // 素材转标加速版
    AIGC_TYPE_FACE_SWAP(23), // 换脸
    AIGC_TYPE_MKT_API_TEXT2IMG(24), // mkt_api_text2img job
    AIGC_TYPE_MKT_API_IMG2IMG(25), // mkt_api_img2img job

    /**
     * 上新推荐，优品推荐
     */
    AIGC_TYPE_MATERIAL_RECOMMEND_MIXCUT(26), // 素材混剪
    AIGC_TYPE_DERIVE_OFFLINE_MIXCUT(27), // 离线生成混剪
    AIGC_TYPE_MATERIAL_RECOMMEND_REPAINTING(28), // 素材重绘
    AIGC_TYPE_DERIVE_OFFLINE_REPAINTING(29), // 离线生成重绘
    AIGC_TYPE_MATERIAL_RECOMMEND_VIDEO_RESIZE(30), // 素材视频智能畅剪
    AIGC_TYPE_AIGC_TYPE_SUPPLIER_VIDEO(31), // 供应商任务视频

    AIGC_TYPE_AIGC_TYPE_IMAGE_MOVE(33), // 离线图像动态化

    AIGC_TYPE_AIGC_TYPE_TEMPLATE_VIDEO(34), // 离线模板视频

    AIGC_TYPE_MATERIAL_RECOMMEND_AI_GALLERY(36), // 优品推荐-ai生图
    AIGC_TYPE_DERIVE_OL_AI_GALLERY(37),
    AIGC_TYPE_AIGC_TYPE_TEXT2IMG(40), // 通用ol校验ai生图任务
    AIGC_TYPE_AIGC_TYPE_IMG2IMG(41), // 通用离线校验ai生图任务

    AIGC_TYPE_AVATAR_VIDEO(50), // 数字人视频
    AIGC_TYPE_ECOMMERCE_REMIX_VIDEO(51), // 电商混剪视频
    AIGC_TYPE_GAME_NARRATION_REMIX_VIDEO(52), // 游戏解说混剪视频
    AIGC_TYPE_GAME_BGM_REMIX_VIDEO(53), // 游戏BGM混剪视频
    AIGC_TYPE_MINIDRAMA_HIGHLIGHT(54), // 影视短剧高光视频
    AIGC_TYPE_NOVEL_ANIME_VIDEO(55), // 小说动漫视频
    AIGC_TYPE_HOME_SAMESTYLE(56), // 重保-样式复刻
    AIGC_TYPE_HOME_SPACEVIEW(57), // 重保-空间视效
    AIGC_TYPE_HUXUAN_REMIX_VIDEO(58), // 虎选-混剪

    AIGC_TYPE_VEHICLE_BACKGROUND(59), // 车辆换背景

    AIGC_TYPE_AIGC_TYPE_AVATAR_VIDEO_HEALTH(60), // 新老版数字人视频（垂类-健康医疗）
    AIGC_TYPE_AIGC_TYPE_AVATAR_VIDEO_VECHLE(61), // 新老版数字人视频（垂类-车）
    AIGC_TYPE_AIGC_TYPE_AVATAR_VIDEO_FINANCE(62), // 新老版数字人视频（垂类-金融）
    /**
     * This name starts with AIGCType_, so fromName matches it only with that exact spelling.
     */
    AIGCType_AIGC_TYPE_AIGC_TYPE_NOVEL_IMG(63), // ads_mate生图样图
    AIGC_TYPE_AIGC_TYPE_AVATAR_VIDEO_HOUSE(64), // 数字人视频 - 家居
    AIGC_TYPE_AIGC_TYPE_TEXT2VIDEO(65), // 通用文生视频
    AIGC_TYPE_HOME_UNION(66), // 通用大盘视频格式

    AIGC_TYPE_AIGC_TYPE_AVATAR_VIDEO_SOCIAL(67), // 数字人视频（大盘-非营销）

    AIGC_TYPE_GAME_STORY_REMIX_VIDEO(68), // 游戏补充覆盖-游戏剧情混剪出片

    AIGC_TYPE_SOCIALSERVICE_REMIX_VIDEO(69), // 泛行业-出片

    AIGC_TYPE_SHORT_DRAMA_NARRATIVE(70), // 泛行业-影视短剧叙事出片

    AIGC_TYPE_POSTER_MKT(71), // 泛行业-广点通海报出片

    /**
     * fromName matches this name only as written, with TYDE.
     */
    AIGC_TYDE_XIAONIAN_TO_ALL(72), // 泛行业-组件化出片

    AIGC_TYPE_TIANYIN_HIGH_ACCURACY(101), // 天印--高精度
    AIGC_TYPE_TIANYIN_HIGH_RECALL(102), // 天印--高召回
    AIGC_TYPE_FACE_DETECT(103), // 人脸检测
    AIGC_TYPE_TIANYIN_MID_ACCURACY(104), // 天印--中精度

    AIGC_TYPE_OFFLINE_IMAGE(105), // 配置化生图任务校验 - 图片
    AIGC_TYPE_OFFLINE_VIDEO(106), // 配置化生图任务校验 - 视频

    AIGC_TYPE_DERIVE_HIGH_ACCURACY(201), // 在线-高精度
    AIGC_TYPE_DERIVE_HIGH_RECALL(202), // 在线-高召回

    AIGC_TYPE_OFFLINE_CREATE_VIDEO_RESIZE(210), // 适配框， 通用离线视频尺寸
    AIGC_TYPE_SHADOWSPEC_VIDEO_RESIZE(211), // 适配框， 自定义相似视频尺寸适配

    AIGC_TYPE_MDPA_AI_TEMPLATE(212), //  质量水印组件化 AI 模板

    AIGC_TYPE_MATERIAL_IMG_GAL(213), //  素材中心离线图片融合任务

    AIGC_TYPE_REALTIME_CREATE_IMG_GAL(214), //  素材中心在线图片融合任务

    AIGC_TYPE_MATERIAL_IMG_MICRO_VIDEO(215), //  素材中心图片微动效-离线
    AIGC_TYPE_OFFLINE_CREATE_IMG_MICRO_VIDEO(216), //  离线全链路图片微动效

    AIGC_TYPE_MATERIAL_VIDEO_REP_BG(217), //  离线素材中心视频替换背景（分所见即所得项目和业务任务）-素材中心

    AIGC_TYPE_OFFLINE_CREATE_VIDEO_REP_BG(218), //  视频替换背景（分所见即所得项目和业务任务）-离线全链路视频智能换背景

    AIGC_TYPE_DERIVE_OFFLINE_PRODUCT_REP_BG(219), //  离线全链路-智能商品更换背景

    AIGC_TYPE_REALTIME_CREATE_PRODUCT_REP_BG(220), //  消耗素材中心-商品图+背景图智能合成

    AIGC_TYPE_MATERIAL_PRODUCT_REP_BG(221), //  离线素材中心图片换背景（分所见即所得项目和业务任务）--素材中心

    AIGC_TYPE_TEXT_WATERMARKING(222), //  文字水印

    AIGC_TYPE_PRE_GENERATE_RECOMMEND_OUTPAINTING(223), //  优品推荐离线生成 图片扩展
    AIGC_TYPE_PRE_GENERATE_RECOMMEND_REPAINTING(224), //  优品推荐离线生成 图片重绘
    AIGC_TYPE_PRE_GENERATE_RECOMMEND_NEW_LOOK(225), //  优品推荐离线生成 图片变新款（商品图）
    AIGC_TYPE_PRE_GENERATE_RECOMMEND_VIDEO_MIXCUT(226), //  优品推荐离线生成 视频混剪
    AIGC_TYPE_PRE_GENERATE_RECOMMEND_VIDEO_RESIZE(227), //  优品推荐离线生成 视频智能畅剪（离线适配框）
    AIGC_TYPE_PRE_GENERATE_RECOMMEND_AI_MICRO_MOTION(228), //  优品推荐离线生成 AI微动效

    AIGC_TYPE_MATERIAL_ECOMMERCE_REMIX_VIDEO(300), //  视觉通用物料-素材中心
    AIGC_TYPE_MATERIAL_MOMENT_NINE_IMG(301), //  视觉通用物料-Moment九宫图

    AIGC_TYPE_TEXT_GEN_VIDEO(304), //  文生视频
    AIGC_TYPE_IMAGE_GEN_VIDEO(305), //  图生视频
    /**
     * The semicolon ends the constant list so the companion object can follow.
     */
    ;

    companion object {

        /**
         * This scans a fresh copy of values() and returns the first match. Unknown codes fall back
         * to AIGC_TYPE_INVALID. For example, fromValue(32) and fromValue(0) both return it, so
         * callers cannot tell an unknown code from 0.
         */
        fun fromValue(value: Int): AigcType {
            return values().firstOrNull { it.value == value } ?: AIGC_TYPE_INVALID
        }

        /**
         * Matching is exact and case-sensitive on the constant name, not its value or comment.
         * "AIGC_TYPE_FACE_SWAP" gives AIGC_TYPE_FACE_SWAP, while "aigc_type_face_swap" gives
         * AIGC_TYPE_INVALID. Unlike valueOf, it never throws.
         */
        fun fromName(name: String): AigcType {
            return values().firstOrNull { it.name == name } ?: AIGC_TYPE_INVALID
        }
    }
}
