/*
 * Converts task type and sub-type strings, either symbolic names or numeric strings, to integer
 * codes and answers membership checks on them. isMakeSameAllowedTaskType builds on
 * taskTypeStrToNum, and all state is immutable lookup tables.
 */
package com.miravik.kuikly.shared.utils

/**
 * 任务类型与子类型字符串 -> 数字的映射。
 */
object TaskTypeMapping {

    /**
     * Matching is by exact string, so "048" or " 48" do not count as generation types.
     */
    private val GEN_TASK_TYPE_SET = setOf(
        "TASK_TYPE_GEN_IMAGE",
        "TASK_TYPE_GEN_VIDEO",
        "48",
        "49",
    )

    /** 灵感引入（make-same）页任务类型数字白名单：48、49、12、52 */
    private val MAKE_SAME_TASK_TYPE_SET = setOf(48, 49, 12, 52)

    /**
     * The "12" entry means taskTypeStrToNum("12") yields 49, because this table is consulted
     * before numeric parsing.
     */
    private val TASK_TYPE_MAP = mapOf(
        "TASK_TYPE_GEN_IMAGE" to 48,
        "TASK_TYPE_GEN_VIDEO" to 49,
        "TASK_TYPE_IMG2VIDEO" to 12,
        "TASK_TYPE_AIMIXER" to 52,
        "12" to 49,
    )

    /**
     * Two names share 98, so a code cannot be mapped back to a single name.
     */
    private val TASK_SUB_TYPE_MAP = mapOf(
        "TASK_SUB_TYPE_TEXT_GEN_IMAGE" to 95,
        "TASK_SUB_TYPE_IMAGE_GEN_IMAGE" to 96,
        "TASK_SUB_TYPE_TEXT_GEN_VIDEO" to 97,
        "TASK_SUB_TYPE_IMAGE_GEN_VIDEO" to 98,
        "TASK_SUB_TYPE_I2V_DEFAULT" to 98,  // i2v 默认子类型，与 IMAGE_GEN_VIDEO 相同
        "TASK_SUB_TYPE_TEXT_GEN_POSTER" to 120,
        "TASK_SUB_TYPE_IMAGE_GEN_POSTER" to 121,
        "TASK_SUB_TYPE_NINE_GRID_IMAGE" to 119,
    )

    /**
     * 是否生成类任务：TASK_TYPE_GEN_IMAGE / TASK_TYPE_GEN_VIDEO / 48 / 49
     */
    fun isGenTaskType(taskType: String): Boolean {
        return taskType.isNotEmpty() && GEN_TASK_TYPE_SET.contains(taskType)
    }

    /**
     * 是否允许进入灵感引入（make-same）页：task_type 为数字且在 48/49/12/52 内，或字符串能映射为上述数字。
     */
    fun isMakeSameAllowedTaskType(taskType: String): Boolean {
        if (taskType.isBlank()) return false
        // Numeric strings are checked against the allowed set first, so "12" passes as 12 here
        // even though taskTypeStrToNum would give 49.
        taskType.toIntOrNull()?.let { if (MAKE_SAME_TASK_TYPE_SET.contains(it)) return true }
        // Names such as TASK_TYPE_AIMIXER resolve through the table, here to 52, which is allowed.
        val num = taskTypeStrToNum(taskType)
        return num != null && MAKE_SAME_TASK_TYPE_SET.contains(num)
    }

    /**
     * 任务类型字符串转数字：TASK_TYPE_GEN_IMAGE -> 48, TASK_TYPE_GEN_VIDEO -> 49；
     * TASK_TYPE_IMG2VIDEO -> 12, TASK_TYPE_AIMIXER -> 52。
     * 未在映射表中的数字字符串按数字解析；未知字符串返回 null。
     */
    fun taskTypeStrToNum(s: String?): Int? {
        if (s.isNullOrBlank()) return null
        TASK_TYPE_MAP[s]?.let { return it }
        s.toIntOrNull()?.let { return it }
        return TASK_TYPE_MAP[s]
    }

    /**
     * 任务子类型字符串转数字：数字字符串直接解析，否则 TEXT_GEN_IMAGE -> 95, IMAGE_GEN_IMAGE -> 96 等。
     */
    fun taskSubTypeStrToNum(s: String?): Int? {
        if (s.isNullOrBlank()) return null
        // Unlike task types, numeric sub-type strings take priority over the table, so "98" gives
        // 98.
        s.toIntOrNull()?.let { return it }
        return TASK_SUB_TYPE_MAP[s]
    }
}
