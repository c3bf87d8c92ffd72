package com.obvodor.core.data.model.enums

/**
 * UI 状态（给客户端固定枚举）
 */
enum class TaskUiState {
    /** 排队中 / 生成中 / 审核中 */
    PENDING,
    /** 成功（可下载 / 可预览） */
    SUCCESS,
    /** 失败（需要重试或查看原因）  */
    FAIL
}
