/*
 * Carries one float attribute, the status bar height, for the detail page's top bar view.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationDetail;

import com.tencent.kuikly.core.base.ComposeAttr;

/**
 * 模板详情页顶部导航栏属性。
 */
public final class InspirationTopBarViewAttr extends ComposeAttr {

    /**
     * Zero until setStatusBarHeight is called.
     */
    private float statusBarHeight = 0f;

    public final float getStatusBarHeight() {
        return statusBarHeight;
    }

    public final void setStatusBarHeight(float statusBarHeight) {
        this.statusBarHeight = statusBarHeight;
    }
}
