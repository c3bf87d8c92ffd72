package com.miravik.kuikly.shared.components.inspiration;

import com.miravik.kuikly.shared.model.InspirationAsset;
import com.tencent.kuikly.core.reactive.collection.ObservableList;

/**
 * 信息流列表宿主。
 * <p>
 * 定义信息流列表核心契约：列表数据源、加载状态 与 瀑布流排版参数。
 * </p>
 */
public interface InspirationListHost {

    /**
     * 指定 Tab 的信息流列表数据源。
     */
    ObservableList<InspirationAsset> getListForTab(int tabIndex);

    /**
     * 指定 Tab 是否还有下一页。
     */
    boolean getHasNextForTab(int tabIndex);

    /**
     * 指定 Tab 是否处于加载中。
     */
    boolean isTabLoading(int tabIndex);

    /**
     * 指定 Tab 是否已加载。
     */
    boolean isTabLoaded(int tabIndex);

    /**
     * 是否处于登录状态。
     */
    boolean isLoggedIn();

    /**
     * 瀑布流列宽（dp）。
     */
    float getWaterfallColumnWidth();

    /**
     * 触底：根据可见区域底部判定是否需要加载下一页。
     */
    boolean shouldLoadMoreForVisibleBottom(int tabIndex, float contentOffsetYDp, int minOverflowRows);
}
