/*
 * Task status codes as constants, each with a numeric value and a Chinese display label in desc.
 * Codes are grouped by tens: 10s are waiting, 20s success, 30 failure, 40s user audit, 50s
 * generation, and 60s generation audit and render.
 */
package com.obvodor.core.data.model.enums

enum class TaskStatus(
    val value: Int,
    val desc: String
) {
    TASK_STATUS_UNKNOWN(0, "未知"),
    TASK_STATUS_WAITING(10, "等待中"),
    TASK_STATUS_PROCESSING(11, "处理中"),
    TASK_STATUS_RETRYING(12, "重试中"),
    TASK_STATUS_WAITING_OVER_LIMIT(13, "等待超限"),
    TASK_STATUS_WAITING_QUEUE(14, "队列等待"),
    TASK_STATUS_SUCCESS(20, "成功"),
    TASK_STATUS_PART_SUCCESS(21, "部分成功"),
    TASK_STATUS_FAIL(30, "失败"),
    TASK_STATUS_USER_AUDIT_WAITING(40, "内容审核中"),
    TASK_STATUS_USER_AUDIT_SUCCESS(41, "审核通过"),
    TASK_STATUS_USER_AUDIT_FAIL(42, "审核拒绝"),
    TASK_STATUS_USER_AUDIT_CALL_FAIL(43, "审核失败"),
    TASK_STATUS_GENERATE_WAITING(50, "生成中"),
    TASK_STATUS_GENERATE_SUCCESS(51, "生成成功"),
    TASK_STATUS_GENERATE_FAIL(52, "生成失败"),
    TASK_STATUS_GENERATE_AUDIT_WAITING(60, "生成审核中"),
    TASK_STATUS_GENERATE_AUDIT_SUCCESS(61, "生成审核通过"),
    TASK_STATUS_GENERATE_AUDIT_FAIL(62, "生成审核拒绝"),
    TASK_STATUS_GENERATE_AUDIT_CALL_FAIL(63, "生成审核失败"),
    TASK_STATUS_RENDER_SUCCESS(64, "渲染成功"),
    TASK_STATUS_RENDER_FAIL(65, "渲染失败");

    companion object {
        /**
         * Scans entries in order and returns TASK_STATUS_UNKNOWN for any unmatched code, so an
         * unexpected value such as 99 never throws.
         */
        fun fromValue(value: Int) = entries.find { it.value == value } ?: TASK_STATUS_UNKNOWN
        /**
         * Matches the exact, case-sensitive constant name rather than desc, so
         * "task_status_success" yields TASK_STATUS_UNKNOWN.
         */
        fun fromName(name: String) = entries.find { it.name == name } ?: TASK_STATUS_UNKNOWN
    }
}
