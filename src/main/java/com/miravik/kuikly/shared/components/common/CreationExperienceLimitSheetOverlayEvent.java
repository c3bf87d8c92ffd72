/*
 * Holds two optional no-argument callbacks for the creation experience limit sheet overlay, one
 * for dismiss and one for guide. Both start null, and each setter simply replaces the stored
 * function.
 */
package com.miravik.kuikly.shared.components.common;

import com.tencent.kuikly.core.base.ComposeEvent;

import kotlin.jvm.functions.Function0;

public final class CreationExperienceLimitSheetOverlayEvent extends ComposeEvent {
    private Function0 onDismiss;
    private Function0 onGuide;

    public final Function0 getOnDismiss() {
        return this.onDismiss;
    }

    public final void setOnDismiss(Function0 onDismiss) {
        this.onDismiss = onDismiss;
    }

    public final Function0 getOnGuide() {
        return this.onGuide;
    }

    public final void setOnGuide(Function0 onGuide) {
        this.onGuide = onGuide;
    }
}
