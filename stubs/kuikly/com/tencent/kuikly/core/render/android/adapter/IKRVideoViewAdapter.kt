// Stand-in for Kuikly (not served by any registry): written for this project from its call sites.
package com.tencent.kuikly.core.render.android.adapter

import android.content.Context
import com.tencent.kuikly.core.render.android.expand.component.KRVideoPlayState
import com.tencent.kuikly.core.render.android.expand.component.KRVideoViewContentMode

/** Creates the native player behind a page's video view. */
interface IKRVideoViewAdapter {
    fun createVideoView(context: Context, src: String, listener: IKRVideoViewListener): IKRVideoView
}

interface IKRVideoView {
    fun preplay()
    fun play()
    fun pause()
    fun stop()
    fun call(method: String, arg: String?)
    fun setVideoContentMode(videoViewContentMode: KRVideoViewContentMode)
    fun setMuted(muted: Boolean)
    fun setRate(rate: Float)
    fun setProp(propKey: String, propValue: Any): Boolean
}

interface IKRVideoViewListener {
    fun videoPlayStateDidChangedWithState(state: KRVideoPlayState, extInfo: Map<String, Any>)
    fun videoFirstFrameDidDisplay()
}
