/*
 * Holds a single optional dismiss callback for an account sheet overlay; it stays null until
 * setOnDismiss assigns it.
 */
package com.miravik.kuikly.shared.components.common;

import com.tencent.kuikly.core.base.ComposeEvent;

import kotlin.jvm.functions.Function0;

public final class AccountSheetOverlayEvent extends ComposeEvent {
    private Function0 onDismiss;

    public final Function0 getOnDismiss() {
        return this.onDismiss;
    }

    public final void setOnDismiss(Function0 onDismiss) {
        this.onDismiss = onDismiss;
    }
}
