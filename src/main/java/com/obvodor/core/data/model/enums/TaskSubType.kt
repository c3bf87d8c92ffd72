package com.obvodor.core.data.model.enums

// 任务子类型（枚举值固定，不可变更）
enum class TaskSubType(val value: Int) {
    /**
     * Value 0 is the fallback for unmatched values and names, so no other entry may use 0.
     */
    TASK_SUB_TYPE_UNKNOWN(0),

    /**
     * aigc_game 子类型
     */
    TASK_SUB_TYPE_SELL_POINT(1), // 游戏卖点提取子任务
    TASK_SUB_TYPE_VIDEO_SCRIPT(2), // 游戏视频生成脚本
    TASK_SUB_TYPE_VIDEO_MIX_CUT_SCRIPT(3), // 游戏混剪 脚本
    TASK_SUB_TYPE_NOVEL_CHARACTER(4), // 小说人物确认
    TASK_SUB_TYPE_NOVEL_CHUNK(5), // 小说分镜生成
    TASK_SUB_TYPE_NOVEL_CHUNK_IMAGE(6), // 小说分镜图片生成
    TASK_SUB_TYPE_VIDEO_MIX_CUT_BGM(7), // 游戏混剪 bgm
    TASK_SUB_TYPE_ORAL_GENERATE_VIDEO(8), // 口播 数字人视频生成(讯飞 tts 合并等)
    TASK_SUB_TYPE_NOVEL_VIDEO(9), // 大模型 小说 视频生成
    TASK_SUB_TYPE_EDIT_RENDER(10), // 视频剪辑 渲染
    TASK_SUB_TYPE_DRAMA_GENERATE(11), // 爆款短剧转绘
    TASK_SUB_TYPE_DRAMA_SUB_RENDER(12), //短剧转绘车载视频渲染
    TASK_SUB_TYPE_HOME_SAME_STYLE(13), // 家居同款子任务
    /**
     * This has its own value, 14, separate from 13, so redo runs resolve to a distinct entry even
     * though the label is the same.
     */
    TASK_SUB_TYPE_HOME_SAME_STYLE_REDO(14), // 家居同款子任务
    TASK_SUB_TYPE_HOME_SPACE_VIEW(15), // 空间视图子任务
    /**
     * This redo variant uses 16, kept apart from 15 in the same way.
     */
    TASK_SUB_TYPE_HOME_SPACE_VIEW_REDO(16), // 空间视图子任务
    TASK_SUB_TYPE_HOME_JOINT_IMAGES(17), // 联合图生成
    TASK_SUB_TYPE_PRODUCT_INPAINTING(18), // 商品图 景别延伸
    TASK_SUB_TYPE_HUXUAN_API(19), // 专用vx-ffmpeg接口
    TASK_SUB_TYPE_GAME_EDIT_BGM(20), // 游戏快剪BGM
    TASK_SUB_TYPE_IMG_TO_IMG_HUNYUAN(21), // 图生图-混元
    TASK_SUB_TYPE_IMG_TO_IMG_COMMONAPI(22), // 图生图-单独子任务，调用通用接口
    TASK_SUB_TYPE_TEXT_TO_IMG_HUNYUAN_NEW(23), // 文生图-混元
    TASK_SUB_TYPE_TEXT_TO_IMG_HUNYUAN_PORTRAIT(24), // 文生图-混元large人像
    TASK_SUB_TYPE_TEXT_TO_IMG_OPENAPI_HUNYUAN(25), // 文生图-混元open api
    TASK_SUB_TYPE_TEXT_TO_IMG_THEME_TEMPLATE(26), // 文生图-主题模板 单独接口
    TASK_SUB_TYPE_HUXUAN_MICRO_CUT(27), // 文生图-微短剧

    TASK_SUB_TYPE_EDIT_RENDER_V2(28), // 视频编辑渲染v2

    TASK_SUB_TYPE_TEXT_TO_IMG_CONTROL_NET(29), // 文生图ControlNet

    TASK_SUB_TYPE_LIVE_GENERATE_PREVIEW_SCRIPT(30), // 直播脚本1
    TASK_SUB_TYPE_LIVE_GENERATE_SCRIPTS(31), // 直播脚本2

    TASK_SUB_TYPE_HUXUAN_API_HIGHLIGHT(32), // 剪辑-大景批量高光

    TASK_SUB_TYPE_NOVEL_STORY(33), // 生成故事情节
    TASK_SUB_TYPE_GAME_GENERATE_TAGS(34), // 游戏四链路生成标签子任务

    TASK_SUB_TYPE_NOVEL_STORY_SCRIPT(35), // 生成故事和脚本

    TASK_SUB_TYPE_TEXT_TO_VIDEO_HUNYUAN(36),// 文生视频-混元

    TASK_SUB_TYPE_NOVEL_TEMPLATE_ROLL(37),// 小说漫剧子任务渲染（上下翻滚和左右横向）
    TASK_SUB_TYPE_NOVEL_TEMPLATE_READING(38), // 小说漫剧子任务渲染（对话和连环画）

    TASK_SUB_TYPE_SOCIAL_VIDEO_TEMPLATE(39), // 社媒视频模板渲染
    TASK_SUB_TYPE_SOCIAL_VIDEO_MIX_CUT(40), // 社媒视频智能混剪

    TASK_SUB_TYPE_HOME_UNION(41),// 家居联合文件任务
    TASK_SUB_TYPE_HOME_UNION_REDO(42),// 家居联合，重做子任务
    TASK_SUB_TYPE_HOME_UNION_REPLACE(43),// 家居联合，图片替换子任务
    TASK_SUB_TYPE_HOME_UNION_GROUP_REDO(44),// 家居联合，分组重做子任务
    TASK_SUB_TYPE_NOVEL_IMAGE(45),// 小说大改生图
    /**
     * This is the last entry in the aigc_game group. Values 47 to 50 are unassigned, and the
     * aigc_mini_series group starts at 51.
     */
    TASK_SUB_TYPE_NOVEL_SUB_IMAGE_UPDATE(46),// 小说小改生图

    /**
     * aigc_mini_series 子类型
     */
    TASK_SUB_TYPE_DRAMA_NARRATIVE(51), // 短剧剧情生成
    TASK_SUB_TYPE_DRAMA_NARRATIVE_UPDATE(52), // 短剧一键改编
    TASK_SUB_TYPE_DRAMA_NARRATIVE_SCRIPT(53), // 短剧脚本生成
    TASK_SUB_TYPE_DRAMA_NARRATIVE_GENERATE(54), // 短剧转绘渲染

    TASK_SUB_TYPE_GAME_FAST_CUT(55),// 游戏快剪
    TASK_SUB_TYPE_POSTER_MKT(56),// 营销海报
    TASK_SUB_TYPE_RENDER(57),//单图渲染
    TASK_SUB_TYPE_IMAGE_EDIT(58),//拼图

    TASK_SUB_TYPE_MARKETING_VIDEO_GUI(59),//视频渲染GUI，区别于xxl-job
    TASK_SUB_TYPE_RENDER_FFMPEG(60),//单图渲染-ffmpeg
    TASK_SUB_TYPE_IMAGE_REMOVAL(61),//图片反算alpha
    TASK_SUB_TYPE_MARKETING_VIDEO_LUI(62),//视频渲染，LUI节点
    TASK_SUB_TYPE_MARKETING_VIDEO_QYT(63),//视频渲染，QYT
    TASK_SUB_TYPE_IMAGE_CLARITY(64),//万象图片清晰修复
    TASK_SUB_TYPE_FIRST_RENDER_V3(65),//单图终极渲染
    TASK_SUB_TYPE_EDIT_RENDER_V3(66),//视频编辑渲染v3
    TASK_SUB_TYPE_FRAME_MASK_RENDER(67),//逐帧蒙版渲染
    TASK_SUB_TYPE_FFMPEG_API_CMD_RENDER(68),//FFmpegAPI取模渲染

    TASK_SUB_TYPE_TEXT_TO_IMG_AMS_MODEL(69), // 文生图-特定模型
    TASK_SUB_TYPE_TEXT_TO_IMG_HY_V3(70), // 文生图-混元V3

    TASK_SUB_TYPE_MARKETING_VIDEO_INTELLIGENT_AD(71),// 广告媒介智能落版图集
    TASK_SUB_TYPE_COMPRESS_VIDEO(72),// 视频压缩
    TASK_SUB_TYPE_IMAGE_ALPHA_EXTRACT(73),//单独的取模任务
    TASK_SUB_TYPE_PAG_RENDER(74),// Pag 渲染
    TASK_SUB_TYPE_PAG_INFO(75),// Pag 信息
    TASK_SUB_TYPE_TRANSFORM(76),// Transform 单独任务
    TASK_SUB_TYPE_TEXT_TO_IMG_HY_POSTER(77), // 文生图-混元-海报

    TASK_SUB_TYPE_MARKETING_VIDEO_MAX(78),//视频渲染，Max节点

    TASK_SUB_TYPE_IMAGE_ADD_METADATA(79),//图片矫正元数据

    TASK_SUB_TYPE_PROBE(80),// 探测合法性-视频

    TASK_SUB_TYPE_MARKETING_VIDEO_MPA(81),//视频渲染，MPA
    // 文生视频
    TASK_SUB_TYPE_TEXT_TO_VIDEO_V2(82),//文生视频-v2
    // 智能升级广告
    TASK_SUB_TYPE_INTELLIGENT_ADVERTISING_SHORT_DRAMA_IMAGE(83),//短剧智能广告-图片发布
    TASK_SUB_TYPE_INTELLIGENT_ADVERTISING_SHORT_DRAMA_VIDEO(84),//短剧智能广告-视频发布
    TASK_SUB_TYPE_INTELLIGENT_ADVERTISING_WX_MINI_GAME_IMAGE(85),//微信小游戏智能广告-图片发布
    TASK_SUB_TYPE_INTELLIGENT_ADVERTISING_WX_MINI_GAME_VIDEO(86),//微信小游戏智能广告-视频发布
    TASK_SUB_TYPE_INTELLIGENT_ADVERTISING_WX_MINI_SHOP_IMAGE(87),//微信小店智能广告-图片发布
    TASK_SUB_TYPE_INTELLIGENT_ADVERTISING_WX_MINI_SHOP_VIDEO(88),//微信小店智能广告-视频发布
    TASK_SUB_TYPE_INTELLIGENT_ADVERTISING_WX_MINI_SHOP_TEXT(89),//微信小店智能广告-文字发布
    TASK_SUB_TYPE_INTELLIGENT_ADVERTISING_HOME_IMAGE(90),//家居行业智能广告-图片发布
    TASK_SUB_TYPE_INTELLIGENT_ADVERTISING_WX_MINI_GAME_TEXT(91),//微信小游戏智能广告-文字发布

    TASK_SUB_TYPE_RENDER_SEQUENCE(92), // 序列帧渲染

    TASK_SUB_TYPE_CMD_EXEC_RENDER(93), // 命令执行渲染
    TASK_SUB_TYPE_INTELLIGENT_ADVERTISING_NOVEL_IMAGE(94),//漫剧智能广告-图片发布

    // AI 生图&视频
    TASK_SUB_TYPE_TEXT_GEN_IMAGE(95),            // 文生图
    TASK_SUB_TYPE_IMAGE_GEN_IMAGE(96),           // 图生图
    TASK_SUB_TYPE_TEXT_GEN_VIDEO(97),            // 文生视频
    /**
     * Value 99 is unassigned. The next entry jumps to 100.
     */
    TASK_SUB_TYPE_IMAGE_GEN_VIDEO(98),           // 图生视频

    // 视频总生图
    TASK_SUB_TYPE_IMAGE_GENERATION(100),
    //图片编辑（图片替换、图片扩展）
    TASK_SUB_TYPE_IMAGE_EDITOR(101),
    /**
     * This lone semicolon ends the entry list. New constants go above it, each followed by a
     * comma.
     */
    ;

    companion object {
        /**
         * This is a linear search over every entry on each call. find returns the first match, so
         * a duplicated value would hide the later entry. Renumbering an entry changes which
         * constant an incoming code resolves to. Unmatched values give TASK_SUB_TYPE_UNKNOWN
         * rather than throwing.
         */
        fun fromValue(value: Int) = entries.find { it.value == value } ?: TASK_SUB_TYPE_UNKNOWN
        /**
         * Matches the Kotlin constant name exactly, so renaming an entry changes which strings
         * resolve to it.
         */
        fun fromName(name: String) = entries.find { it.name == name } ?: TASK_SUB_TYPE_UNKNOWN
    }
}
