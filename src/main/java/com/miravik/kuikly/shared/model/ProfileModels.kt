package com.miravik.kuikly.shared.model

/** 编辑资料页面标识。 */
const val PROFILE_EDIT_PAGE: String = "profile_edit"

/** 文本编辑页面标识。 */
const val PROFILE_TEXT_EDIT_PAGE: String = "profile_text_edit"

/** 关注 / 粉丝列表页面标识。 */
const val PROFILE_FOLLOW_LIST_PAGE: String = "profile_follow_list"

// ---- 关注状态码：对应 follow_type 字段。 ----

/** 关注类型：已关注（我关注了 TA）。 */
const val PROFILE_FOLLOW_TYPE_FOLLOWING: String = "1"

/** 关注类型：互相关注。 */
const val PROFILE_FOLLOW_TYPE_MUTUAL: String = "3"

/** 关注类型：未关注。 */
const val PROFILE_FOLLOW_TYPE_NONE: String = "0"

/** 关注类型：被关注（TA 关注了我）。 */
const val PROFILE_FOLLOW_TYPE_FOLLOWED: String = "2"

// ---- 关注 / 粉丝 Tab 常量。 ----

/** 关注 Tab：TA 关注的人。 */
const val PROFILE_FOLLOW_TAB_FOLLOWING: String = "following"

/** 粉丝 Tab：关注 TA 的人。 */
const val PROFILE_FOLLOW_TAB_FANS: String = "fans"

/** 关注 / 粉丝列表单页用户数量。 */
const val PROFILE_FOLLOW_LIST_PAGE_SIZE: Int = 12
