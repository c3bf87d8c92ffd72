/*
 * Empty, error and loading state views, each inflating its own layout from this module's
 * resources.
 */
package com.obvodor.widget.state

import com.obvodor.R
import com.obvodor.widget.loadsir.callback.Callback

/** 空数据状态 */
class BaseEmptyCallback : Callback() {
    /**
     * Resource ids are non-zero, so the base getView inflates each of these instead of returning
     * null.
     */
    override fun onCreateView(): Int = R.layout.layout_base_empty
}

/** 加载失败状态 */
class BaseErrorCallback : Callback() {
    override fun onCreateView(): Int = R.layout.layout_base_error
}

/** 加载中状态 */
class BaseLoadingCallback : Callback() {
    override fun onCreateView(): Int = R.layout.layout_base_loading
}
