/*
 * Three states of a creation result task; GENERATING is declared first, so its ordinal is zero.
 */
package com.miravik.kuikly.shared.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * 创作结果页任务状态。
 */
public enum CreationResultTaskStatus {
    GENERATING,
    SUCCESS,
    FAILED;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
