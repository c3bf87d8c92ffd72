/*
 * Names four actions on the creation result: edit, create new, my assets and regenerate.
 */
package com.miravik.kuikly.shared.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum CreationResultAction {
    EDIT,
    CREATE_NEW,
    MY_ASSETS,
    REGENERATE;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
