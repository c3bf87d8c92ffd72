/*
 * Holds shared string keys: cache keys for login tokens and user info, plus keys for navigation
 * extras and task parameters. A value must be written and read under the same constant, because
 * keys match by exact, case-sensitive string equality.
 */
package com.obvodor.base

object BaseAppConstant {

    // 登录信息缓存
    const val BASE_TOKEN_RESPONSE = "BASE_TOKEN_RESPONSE"   // 登录接口返回结果，包含token、refreshToken和过期时间
    const val BASE_USER_INFO = "BASE_USER_INFO"             // 用户信息
    const val BASE_ACCESS_TOKEN = "BASE_ACCESS_TOKEN"      // 登录凭证：认证token，用户登录成功后获取
    const val BASE_REFRESH_TOKEN = "BASE_REFRESH_TOKEN"     // 登录凭证：刷新token，用户登录成功后获取
    const val KEY_TOKEN_EXPIRE_TIME = "KEY_TOKEN_EXPIRE_TIME"   // token过期时间戳

    // 跳转
    const val JUMP_TYPE = "JUMP_TYPE"
    /**
     * Lower-case values here differ from upper-case ones such as JUMP_TYPE, so neither may be
     * retyped by hand.
     */
    const val ID = "id"
    const val ACTION = "action"
    const val PAYLOAD = "PAYLOAD"
    const val EXTRA_TITLE = "extra_title"
    const val EXTRA_URL = "extra_url"
    const val APP_BANNERS = "app_banners"
    const val APP_ACTIVITIES = "app_activities"
    const val APP_TOOL_TIPS = "app_tool_tips"
    const val APP_INSPIRE_ONE = "app_inspire_one"
    const val APP_INSPIRE_TWO = "app_inspire_two"

    /**
     * Identifies a task, while TASK_TYPE and TASK_SUB_TYPE classify it.
     */
    const val TASK_ID = "TASK_ID"
    const val TASK_TYPE = "TASK_TYPE"   // 任务类型
    const val TASK_SUB_TYPE = "TASK_SUB_TYPE"   // 任务子类型
    const val SOURCE = "source"
}
