/*
 * Holds two optional no-argument callbacks for an artwork top bar, back and more. Both start null,
 * so any caller that invokes them must check for null first.
 */
package com.miravik.kuikly.shared.components.artwork;

import com.tencent.kuikly.core.base.ComposeEvent;

import kotlin.jvm.functions.Function0;

public final class ArtworkTopBarViewEvent extends ComposeEvent {
    private Function0 onBackClick;
    private Function0 onMoreClick;

    public final Function0 getOnBackClick() {
        return this.onBackClick;
    }

    public final void setOnBackClick(Function0 onBackClick) {
        this.onBackClick = onBackClick;
    }

    public final Function0 getOnMoreClick() {
        return this.onMoreClick;
    }

    public final void setOnMoreClick(Function0 onMoreClick) {
        this.onMoreClick = onMoreClick;
    }
}
