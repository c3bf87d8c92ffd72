/*
 * Carries two settable attributes for an artwork top bar: a status bar height that starts at 0 and
 * a flag for the more button that starts false.
 */
package com.miravik.kuikly.shared.components.artwork;

import com.tencent.kuikly.core.base.ComposeAttr;

public final class ArtworkTopBarViewAttr extends ComposeAttr {
    private boolean showMoreButton;
    private float statusBarHeight;

    public final float getStatusBarHeight() {
        return this.statusBarHeight;
    }

    public final void setStatusBarHeight(float statusBarHeight) {
        this.statusBarHeight = statusBarHeight;
    }

    public final boolean getShowMoreButton() {
        return this.showMoreButton;
    }

    public final void setShowMoreButton(boolean showMoreButton) {
        this.showMoreButton = showMoreButton;
    }
}
