/*
 * Four audit states for generated content; declaration order sets the ordinals, with FAIL at 0 and
 * LOADING at 3.
 */
package com.miravik.kuikly.shared.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * 生成内容审核状态。
 */
public enum GenerationAuditStatus {
    FAIL,
    AUDITING,
    SUCCESS,
    LOADING;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
